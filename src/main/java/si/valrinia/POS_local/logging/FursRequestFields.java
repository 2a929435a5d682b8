/*
 * Writes the fields of a business premise request into an event line through EventLog.field, so
 * they get the same cleaning and " | name=value" form as the rest of the line. append walks the
 * request from the top: header fields, then premise fields, then the identifier through
 * appendIdentifier and the suppliers through appendSuppliers. A missing level ends its branch
 * without writing that level's fields.
 */
package si.valrinia.POS_local.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFursBPIdentifierChoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;

/**
 * Adds the contents of a FURS business premise request to an event log line.
 */
final class FursRequestFields
{
	private FursRequestFields()
	{
	}
	
	static void append(StringBuilder message, SFurs_BusinessPremiseRequest request)
	{
		// A null request adds nothing, and a null header or premise skips only its own fields; the
		// header part is written before the premise is checked.
		if (request == null)
		{
			return;
		}
		
		SFurs_Header	header	= request.getHeader();
		if (header != null)
		{
			EventLog.field(message, "message_id", header.getMessageId());
			EventLog.field(message, "cas_zahtevka", moment(header.getDateTime()));
		}
		
		SFurs_BusinessPremise	premise	= request.getBusinessPremise();
		if (premise == null)
		{
			return;
		}
		
		// These five are always written when a premise exists: a null value comes out as "name="
		// and a null date as an empty value.
		EventLog.field(message, "davcna_stevilka", premise.getTaxNumber());
		EventLog.field(message, "poslovni_prostor", premise.getBusinessPremiseId());
		EventLog.field(message, "velja_od", day(premise.getValidityDate()));
		EventLog.field(message, "oznaka_zaprtja", premise.getClosingTag());
		EventLog.field(message, "opombe", premise.getSpecialNotes());
		appendIdentifier(message, premise.getBpIdentifier());
		appendSuppliers(message, premise.getSoftwareSupplier());
	}
	
	private static void appendIdentifier(StringBuilder message, SFurs_BPIdentifier identifier)
	{
		if (identifier == null)
		{
			return;
		}
		
		// A premise-type identifier logs only that type; any other choice is logged as
		// "nepremicnina", followed by whichever property id and address parts are present.
		if (identifier.getChoice() == SFursBPIdentifierChoice.PremiseType)
		{
			EventLog.field(message, "vrsta_prostora", identifier.getPremiseType());
			return;
		}
		
		EventLog.field(message, "vrsta_prostora", "nepremicnina");
		SFurs_RealEstateBP	property	= identifier.getRealEstateBP();
		if (property == null)
		{
			return;
		}
		
		SFurs_PropertyID	estate	= property.getPropertyId();
		if (estate != null)
		{
			// String.valueOf writes the numbers exactly as the getters return them, with no
			// formatting.
			EventLog.field(message, "katastrska_stevilka", String.valueOf(estate.getCadastralNumber()));
			EventLog.field(message, "stevilka_stavbe", String.valueOf(estate.getBuildingNumber()));
			EventLog.field(message, "stevilka_dela_stavbe", String.valueOf(estate.getBuildingSectionNumber()));
		}
		
		SFurs_Address	address	= property.getAddress();
		if (address != null)
		{
			EventLog.field(message, "ulica", address.getStreet());
			EventLog.field(message, "hisna_stevilka", address.getHouseNumber());
			EventLog.field(message, "hisna_stevilka_dodatek", address.getHouseNumberAdditional());
			EventLog.field(message, "naselje", address.getCommunity());
			EventLog.field(message, "mesto", address.getCity());
			EventLog.field(message, "postna_stevilka", address.getPostalCode());
		}
	}
	
	private static void appendSuppliers(StringBuilder message, List<SFurs_SoftwareSupplier> suppliers)
	{
		if (suppliers == null || suppliers.isEmpty())
		{
			return;
		}
		
		for (SFurs_SoftwareSupplier supplier : suppliers)
		{
			if (supplier == null)
			{
				continue;
			}
			
			// One "proizvajalec" field per non-null supplier, so the name can repeat; each value
			// is the choice and the item joined by ":".
			EventLog.field(message, "proizvajalec", supplier.getChoice() + ":" + supplier.getItem());
		}
	}
	
	/**
	 * Uses the device's default time zone and Locale.US, with a new formatter on each call so none
	 * is shared between threads; a null date gives an empty string.
	 */
	private static String moment(Date date)
	{
		if (date == null)
		{
			return "";
		}
		
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
	
	/**
	 * Date only, without the time, for the validity date.
	 */
	private static String day(Date date)
	{
		if (date == null)
		{
			return "";
		}
		
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
