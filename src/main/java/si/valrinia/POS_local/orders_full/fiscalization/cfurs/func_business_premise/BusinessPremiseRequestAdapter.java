/*
 * Builds a business-premise registration request from plain string fields. The selection given to
 * the constructor decides which kind of premise identifier `go` produces. An empty selection
 * yields a real-estate identifier built from three parsed property codes and an address. Any other
 * value is handed directly to `SFurs_BPIdentifier`. `go` then wraps the identifier with a single
 * software-supplier entry, a creation date and a fresh header.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise;

import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_RealEstateBP;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier_Choice;

public class BusinessPremiseRequestAdapter {

    /**
     * Sent as the only software-supplier entry, tagged with the TaxNumber choice, in every request
     * that go builds.
     */
    public static final String SOFTWARE_SUPPLIER_TAX_NUMBER = "84046597";

    /**
     * An empty string selects the real-estate identifier path in go. Any other value is passed to
     * SFurs_BPIdentifier unchanged. A null value makes go throw at the equals call.
     */
    String businessPremiseTypeSelection;

    public BusinessPremiseRequestAdapter(String businessPremiseTypeSelection) {
        this.businessPremiseTypeSelection = businessPremiseTypeSelection;
    }

    /**
     * The date argument is in milliseconds since the epoch and becomes the premise creation date.
     * On the real-estate path the three codes must parse as integers: for example "12" works,
     * while "12a" or "" throws NumberFormatException before any request object is built.
     */
    public SFurs_BusinessPremiseRequest go(String businessPremiseCode, String businessPremiseName,
                                           String EntityCode, String BuildingCode, String SpaceCode,
                                           String Street, String HouseNumber, String HouseNumberAdditional,
                                           String Community, String City, String PostNumber, long date) throws Exception {

        Date dNow = new Date(date);

        ArrayList<SFurs_SoftwareSupplier> software_suppliers = new ArrayList<>();
        software_suppliers.add(new SFurs_SoftwareSupplier(SFurs_SoftwareSupplier_Choice.TaxNumber, SOFTWARE_SUPPLIER_TAX_NUMBER ));

        SFurs_BPIdentifier bpIdentifier;
        // The comparison is made on the field rather than on "", so a null selection throws
        // NullPointerException here.
        if (businessPremiseTypeSelection.equals("")) {
            // Only HouseNumberAdditional is normalised: null becomes "" and other values are
            // trimmed. The remaining address parts pass through as given.
            bpIdentifier = new SFurs_BPIdentifier(new SFurs_RealEstateBP(
                    new SFurs_PropertyID(
                            Integer.parseInt(EntityCode),
                            Integer.parseInt(BuildingCode),
                            Integer.parseInt(SpaceCode)
                    ),
                    new SFurs_Address(
                            Street,
                            HouseNumber,
                            HouseNumberAdditional != null ? HouseNumberAdditional.trim() : "",
                            Community,
                            City,
                            PostNumber
                    )
            ));
        } else {
            bpIdentifier = new SFurs_BPIdentifier(businessPremiseTypeSelection);
        }

        SFurs_BusinessPremise business_premise = new SFurs_BusinessPremise(
                businessPremiseCode,
                businessPremiseName,
                bpIdentifier,
                dNow, // create date
                "",
                software_suppliers,
                ""
        );

        // Each request gets a newly constructed header; nothing from earlier calls is reused.
        return new SFurs_BusinessPremiseRequest(
                new SFurs_Header(),
                business_premise
        );
    }

}
