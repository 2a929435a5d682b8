/*
 * Turns an SFurs_BusinessPremiseRequest into a signed FURS request and sends it. signedRequest
 * writes the header and the BusinessPremise element with FursXml, taking the identifier branch the
 * request chose, and then signs the finished document. FursBusinessPremise hands that document to
 * cfurs.fursExecute and builds the response from the answer's header and error. Signing has to be
 * the last step, since any element added after it would no longer match the digest.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.FursXml;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFursBPIdentifierChoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Address;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BPIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremise;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_PropertyID;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_SoftwareSupplier;

/**
 * Registers or closes a business premise: writes the signed BusinessPremiseRequest, sends it to
 * FURS (SOAPAction /invoices/register) and reads the answer. A refusal comes back in getError().
 */
public class CFurs_BusinessPremise {
    /**
     * Passed to fursExecute as the SOAP action of the call.
     */
    static final String SOAP_ACTION = "/invoices/register";

    private final CFurs cfurs;
    private final Context context;

    public CFurs_BusinessPremise(CFurs cfurs, Context context) {
        this.cfurs = cfurs;
        this.context = context;
    }

    public SFurs_BusinessPremiseResponse FursBusinessPremise(SFurs_BusinessPremiseRequest request) throws Exception {
        Document doc = signedRequest(request);
        Document response = cfurs.fursExecute(SOAP_ACTION, doc);
        // The error is null when the answer has neither an ErrorCode nor an ErrorMessage.
        return new SFurs_BusinessPremiseResponse(FursXml.readHeader(response), FursXml.readError(response));
    }

    Document signedRequest(SFurs_BusinessPremiseRequest request) throws Exception {
        Element root = FursXml.request("BusinessPremiseRequest");
        // Each add appends at the end, so the order of these calls is the order of the elements in
        // the request.
        FursXml.header(root, request.getHeader());

        SFurs_BusinessPremise premise = request.getBusinessPremise();
        Element bp = FursXml.add(root, "BusinessPremise");
        FursXml.add(bp, "TaxNumber", premise.getTaxNumber());
        FursXml.add(bp, "BusinessPremiseID", premise.getBusinessPremiseId());
        Element identifier = FursXml.add(bp, "BPIdentifier");
        SFurs_BPIdentifier id = premise.getBpIdentifier();
        // Any choice other than PremiseType takes the real-estate branch, which reads
        // getRealEstateBP and needs it to be non-null.
        if (id.getChoice() == SFursBPIdentifierChoice.PremiseType) {
            FursXml.add(identifier, "PremiseType", id.getPremiseType());
        } else {
            Element realEstate = FursXml.add(identifier, "RealEstateBP");
            SFurs_PropertyID property = id.getRealEstateBP().getPropertyId();
            Element propertyId = FursXml.add(realEstate, "PropertyID");
            FursXml.add(propertyId, "CadastralNumber", String.valueOf(property.getCadastralNumber()));
            FursXml.add(propertyId, "BuildingNumber", String.valueOf(property.getBuildingNumber()));
            FursXml.add(propertyId, "BuildingSectionNumber", String.valueOf(property.getBuildingSectionNumber()));
            SFurs_Address address = id.getRealEstateBP().getAddress();
            Element a = FursXml.add(realEstate, "Address");
            FursXml.add(a, "Street", address.getStreet());
            FursXml.add(a, "HouseNumber", address.getHouseNumber());
            // HouseNumberAdditional is left out when blank, while every other address field is
            // always written, empty when null.
            FursXml.addOptional(a, "HouseNumberAdditional", address.getHouseNumberAdditional());
            FursXml.add(a, "Community", address.getCommunity());
            FursXml.add(a, "City", address.getCity());
            FursXml.add(a, "PostalCode", address.getPostalCode());
        }
        FursXml.add(bp, "ValidityDate", FursXml.date(premise.getValidityDate()));
        // A null or blank closing tag leaves ClosingTag out of the request entirely.
        FursXml.addOptional(bp, "ClosingTag", premise.getClosingTag());
        for (SFurs_SoftwareSupplier supplier : premise.getSoftwareSupplier()) {
            Element s = FursXml.add(bp, "SoftwareSupplier");
            // The element name is the enum constant's name, so renaming a constant changes the
            // XML; an empty list writes no SoftwareSupplier elements.
            FursXml.add(s, supplier.getChoice().name(), supplier.getItem());
        }
        FursXml.addOptional(bp, "SpecialNotes", premise.getSpecialNotes());

        Document doc = root.getOwnerDocument();
        // root.getTagName() gives "fu:BusinessPremiseRequest", the qualified name the signer looks
        // up, and DATA_ID matches the Id that FursXml.request set.
        cfurs.signXml(context, doc, root.getTagName(), FursXml.DATA_ID);
        return doc;
    }
}
