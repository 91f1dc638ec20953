/*
 * Checks that constructing a TransactionParameters activates it through TypeManager, whose
 * managedTypeOf then returns the registered managed type name.
 */
package jaltefen.payments.sdk;

import static org.junit.Assert.assertEquals;

import mono.android.TypeManager;
import org.junit.Test;

public class TransactionParametersTest {

    @Test
    public void newInstanceRegistersAndActivatesThroughTheRuntime() {
        TransactionParameters p = new TransactionParameters();
        assertEquals("Jaltefen.Payments.SDK.TransactionParameters, Jaltefen.Payments.SDK",
                TypeManager.managedTypeOf(p));
    }
}
