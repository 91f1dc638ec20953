package jaltefen.payments.sdk;

/**
 * How a VP3300 transaction is started; the managed side owns its values. Crosses the runtime as
 * Ljaltefen/payments/sdk/VP3300StartTransactionMethod;.
 */
public enum VP3300StartTransactionMethod {
}
