/*
 * Holds one sign definition, keyed by its identifier: the lines to type, the lines shown after
 * processing, optional chest-shop lines, the sign type and an optional permission. Only the
 * identifier is set at construction, so every other getter returns null until its setter has run.
 */
package me.pm2.infiniteshops.shops.sign;

import java.util.List;

import me.pm2.infiniteshops.shops.enums.SignType;

import org.jetbrains.annotations.Nullable;

public class SignConfiguration {

    private final String identifier;
    private List<String> sign_lines, processed_sign_lines;
    private List<String> chest_shop_lines;
    private SignType signType;
    /** Optional permission for this sign. */
    @Nullable
    private String permission;

    public SignConfiguration(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setSignType(SignType signType) {
        this.signType = signType;
    }

    public SignType getSignType() {
        return signType;
    }

    public void setSignLines(List<String> sign_lines) {
        this.sign_lines = sign_lines;
    }

    public List<String> getSignLines() {
        return sign_lines;
    }

    public List<String> getProcessedSignLines() {
        return processed_sign_lines;
    }

    public void setChestShopLines(List<String> chest_shop_lines) {
        this.chest_shop_lines = chest_shop_lines;
    }

    /**
     * Lines for a chest shop. Falls back to the regular
     * {@link #getProcessedSignLines()} when nothing dedicated is configured,
     * so the chest shop mirrors whatever the sign displays by default.
     */
    public List<String> getChestShopLines() {
        // An empty list counts as unset, the same as null.
        if (chest_shop_lines == null || chest_shop_lines.isEmpty()) return processed_sign_lines;
        return chest_shop_lines;
    }

    public void setProcessedSignLines(List<String> processed_sign_lines) {
        this.processed_sign_lines = processed_sign_lines;
    }

    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    @Nullable
    public String getPermission() {
        return permission;
    }


}
