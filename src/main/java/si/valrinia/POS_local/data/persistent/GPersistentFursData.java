/*
 * Reads the stored fiscal registration data as JSON through GPersistentString. Get decides by the
 * caller's stated purpose what happens when that data is missing or the premise is closed. It
 * returns the parsed data, TestIssuing data or placeholder values for printing, or it throws with
 * a message naming the refused action. GetOrNull and Is only read, without those rules.
 */
package si.valrinia.POS_local.data.persistent;

import com.google.gson.Gson;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.PremiseClosure;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class GPersistentFursData
{
	private static final String PREF = "PREF_FURS_DATA";

	public static synchronized FursFiscalData Get(String purpose) throws Exception 
	{
		FursFiscalData result = null;

        String fursJSON = GPersistentString.Get(PREF);

		if(!fursJSON.equals(""))
		{
			Gson gson = GsonProvider.get();
			result = gson.fromJson(fursJSON, FursFiscalData.class);
		}
		
		if(result==null) 
		{
			// With nothing stored and test issuing on, its data is returned for every purpose, and
			// the closed-premise check below is skipped.
			if (TestIssuing.isOn()) {
				return TestIssuing.data();
			} else {
				if(purpose.equals("createInvoice"))
				{
					throw new Exception("Naprava ni fiskalizirana. Ne morete ustvariti računa");
				}
				else if(purpose.equals("printing"))
				{
					// Only printing goes on without registration, using fixed placeholder
					// identifiers; every other known purpose, and any unknown one, throws.
					result = new FursFiscalData();
					result.setTaxnum("TESTTEST");
					result.setBusinessPremiseId("TEST");
					result.setElectronicDeviceId("TEST");
				}
				else if(purpose.equals("fiscalization"))
				{
					throw new Exception("Naprava ni fiskalizirana. Ne morete fiskalizirati računa.");
				}
				else if(purpose.equals("storno"))
				{
					throw new Exception("Naprava ni fiskalizirana. Ne morete stornirati računa.");
				} 
				else if(purpose.equals("exporting"))
				{
					throw new Exception("Naprava ni fiskalizirana. Ne morete izvoziti.");
				}
				else 
				{
					throw new Exception("Unknown purpose of retrieving fiscalization data");
				}
			}
		} else {
			// Stored data can still refuse an action: a closed premise blocks each purpose for
			// which PremiseClosure.blocks returns true.
			if (result.isClosed() && PremiseClosure.blocks(purpose)) {
				throw new Exception(PremiseClosure.closedMessage(result));
			}
		}
		return result;
	}

	public static FursFiscalData GetOrNull()
	{
		FursFiscalData result = null;

        // Locking on the class object uses the same monitor as the static synchronized methods, so
        // this read is serialized with Get, Is and Set.
        synchronized(GPersistentFursData.class)
        {
            String fursJSON = GPersistentString.Get(PREF);

            if(!fursJSON.equals(""))
            {
                Gson gson = GsonProvider.get();
                result = gson.fromJson(fursJSON, FursFiscalData.class);
            }
        }

		return result;
	}
	
	public static synchronized boolean Is()
	{
	    return GetOrNull() != null;

    }

	public static synchronized void Set(String value)
	{
        // The value is stored as given; it is parsed only when read.
        GPersistentString.Set(PREF, value);
	}
}
