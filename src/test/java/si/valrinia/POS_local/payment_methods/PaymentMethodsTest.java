package si.valrinia.POS_local.payment_methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/** Built-in and custom payment methods: what is offered, names, renames and export codes. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    @Before
    public void freshStore() {
        TestSupport.forgetProcessState();
    }

    private static PaymentMethod named(String name) {
        for (PaymentMethod m : PaymentMethods.custom()) if (m.name.equals(name)) return m;
        return null;
    }

    @Test
    public void aNewMethodIsOfferedAfterTheBuiltInOnes() {
        PaymentMethods.add("  TRR ", "T1");
        assertEquals(Arrays.asList("Gotovina", "Kartica", "Dobavnica", "TRR"), PaymentMethods.enabledNames());
        assertEquals(Arrays.asList("Kartica", "TRR"), PaymentMethods.changeTargets("Gotovina"));
        assertEquals("T1", PaymentMethods.valriniaCode("TRR"));
        assertEquals("G", PaymentMethods.valriniaCode("Gotovina"));
        assertEquals(Arrays.asList("Kartica", "TRR"), PaymentMethods.terminalNames());
    }

    @Test
    public void switchedOffMethodsAreNotOffered() {
        PaymentMethods.add("Bon", "B");
        GPersistentString.Set("NACINPLACILAGOTOVINA", "false");
        GPersistentString.Set("NACINPLACILADOBAVNICA", "false");
        PaymentMethods.setEnabled(named("Bon").id, false);
        assertEquals(Arrays.asList("Kartica"), PaymentMethods.enabledNames());
        assertTrue(PaymentMethods.isTheLastOne("Kartica"));
        assertEquals(Arrays.asList(), PaymentMethods.changeTargets("Kartica"));
    }

    @Test
    public void namesMustBeShortFreeAndNotReserved() {
        PaymentMethods.add("Bon", "B");
        long own = named("Bon").id;
        assertEquals("Vpišite ime načina plačila.", PaymentMethods.nameProblem("  ", -1));
        assertEquals("Ime je lahko dolgo največ 17 znakov.", PaymentMethods.nameProblem("Darilni bon podjetja", -1));
        assertEquals("Ime \"Kartica\" je že rezervirano.", PaymentMethods.nameProblem("kartica", -1));
        assertEquals("Način plačila s tem imenom že obstaja.", PaymentMethods.nameProblem(" BON", -1));
        assertNull(PaymentMethods.nameProblem("Bon", own));
    }

    @Test
    public void aRenameCarriesOverToTheTerminalAndUpnTriggers() {
        PaymentMethods.add("TRR", "T1");
        PaymentMethod old = named("TRR");
        EllyPaySettings.setTriggerMethod("TRR");
        PaymentMethods.update(old, new PaymentMethod(old.id, "Nakazilo", old.valriniaCode, true));

        assertEquals("Nakazilo", EllyPaySettings.triggerMethod());
        assertEquals("Nakazilo", UpnQrSettings.triggerMethod());
        assertNull(PaymentMethods.renameProblem(named("Nakazilo")));

        PaymentMethods.delete(named("Nakazilo"));
        assertEquals("Kartica", EllyPaySettings.triggerMethod());
        assertEquals(UpnQrSettings.DEFAULT_NACIN_PLACILA, UpnQrSettings.triggerMethod());
        assertFalse(PaymentMethods.enabledNames().contains("Nakazilo"));
    }
}
