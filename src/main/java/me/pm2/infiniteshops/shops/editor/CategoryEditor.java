/*
 * Records one pending category change for a menu slot. The slot and the Actions value are fixed at
 * construction, while the category id is set afterwards and stays null until then.
 * PlayerMenuEditor collects these through addChanges.
 */
package me.pm2.infiniteshops.shops.editor;

public class CategoryEditor {

    private final int slot;
    private final PlayerMenuEditor.Actions shopEditorChangeAction;
    private String categoryId;

    public CategoryEditor(int slot, PlayerMenuEditor.Actions shopEditorChangeAction) {
        this.slot = slot;
        this.shopEditorChangeAction = shopEditorChangeAction;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public PlayerMenuEditor.Actions getAction() {
        return shopEditorChangeAction;
    }

    public int getSlot() {
        return slot;
    }
}
