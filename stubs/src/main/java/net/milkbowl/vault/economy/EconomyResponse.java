// Stand-in for Vault (net.milkbowl.vault): only the members this plug-in calls.
package net.milkbowl.vault.economy;

/**
 * Unlike Vault's class, this stub has no transactionSuccess() method and no NOT_IMPLEMENTED
 * response type.
 */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public enum ResponseType {
        SUCCESS, FAILURE
    }
}
