/*
 * Sends signed SOAP XML requests to the FURS cash-register service over HTTPS with a client
 * certificate and returns the parsed reply. The constructor picks the production or the test
 * endpoint. Signing and the TLS socket factory both come from the injected certificate object.
 * fursExecute turns the request document into a UTF-8 byte stream and passes it to httpExecute,
 * which makes at most two attempts through httpExecuteOnce; the reply text is then parsed back
 * into a DOM Document. _lastError is state shared by these methods: each attempt clears it, and a
 * failed attempt sets it to the exception's text.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;

public class CFurs {

    /**
     * Directory used to build log file names; when null or empty, the bare file name is used
     * instead.
     */
    public String filePath;

    /**
     * Endpoint chosen in the constructor; every request is POSTed to this one URL.
     */
    String furs_url = "";
    IFiscallizationCertificate certificate;


    /**
     * Inserted between the prefix and the timestamp of each generated log file name.
     */
    String _logMark = "MARK";
    /**
     * Empty after a successful attempt, otherwise the toString of the last exception; httpExecute
     * uses it as the message of the exception it throws.
     */
    String _lastError = "";

    /**
     * Gates the log-name blocks in fursExecute; false unless changed elsewhere.
     */
    boolean _fursLogToDisk = false;




    /**
     * isProdurs selects the production endpoint, otherwise the test endpoint; the certificate is
     * kept for both signing and the TLS handshake.
     */
    public CFurs(boolean isProdurs, IFiscallizationCertificate certificate) {

        this.certificate = certificate;

        if (isProdurs) {
            this.furs_url = "https://blagajne.fu.gov.si:9003/v1/cash_registers";
        } else {
            this.furs_url = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers";
        }

    }


    /**
     * Passes the document, tag name and id straight to the certificate's signXml; context is not
     * passed on.
     */
    public void signXml(Context context, Document doc, String tagName, String tagId) throws Exception {
        certificate.signXml( doc,  tagName,  tagId);
    }

    public String sign(byte[] clearBytes) throws Exception {
        return certificate.sign(clearBytes);
    }


    /**
     * Sends the request to FURS and parses the response.
     * @param soapAction SOAPAction header value
     * @param req Signed request xml
     * @return Response xml
     * @throws Exception If the call fails or the response is empty or not valid xml
     */
    public Document fursExecute(String soapAction, Document req) throws Exception {

        String httpResponse;



        Document res;

        // Cleared so a value left by an earlier call cannot be mistaken for this call's error.
        _lastError = "";

        if( _fursLogToDisk ) {
            /** Generate log file name for req xml **/
            SimpleDateFormat sdfTrailingDT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // The format has one-second resolution, so two names built in the same second are
            // identical.
            String reqTrailingDT = sdfTrailingDT.format(new Date());
            String reqFileName = "req_" + _logMark + "_" + reqTrailingDT;
            String reqFilePath = TextUtils.isEmpty(filePath) ? reqFileName : new File(filePath,reqFileName).getPath();
        }

        /** HTTP call **/
        InputStream reqAsStream = xmlToStream(req);
        httpResponse = httpExecute(soapAction, reqAsStream);

        if(_fursLogToDisk) {
            /** Generate log file name for raw res str **/
            SimpleDateFormat sdfTrailingDT1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String resRawTrailingDT = sdfTrailingDT1.format(new Date());
            String resRawFileName = "res_raw_" + _logMark + "_" + resRawTrailingDT;
            String resRawFilePath = TextUtils.isEmpty(filePath) ? resRawFileName : new File(filePath, resRawFileName).getPath();
        }

        // Covers a null or empty response; httpExecute already throws when the body is empty.
        if( TextUtils.isEmpty(httpResponse) ) {

            throw new Exception("HTTPResponse cannot be empty! Call failed!");

        }

        // If parsing fails, a "req_exc_" name is built and the original parse exception is
        // rethrown unchanged.
        try {
            /** Convert raw result str to xml **/
            res = stringToXml(httpResponse);
        } catch(Exception e){

            /** Generate log file name for req xml **/
            SimpleDateFormat sdfTrailingDT2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String reqTrailingDT = sdfTrailingDT2.format(new Date());
            String reqFileName = "req_exc_" + _logMark + "_" + reqTrailingDT;
            String reqFilePath = TextUtils.isEmpty(filePath) ? reqFileName : new File(filePath,reqFileName).getPath();

            throw e;
        }


        if(_fursLogToDisk) {
            /** Generate log file name for res xml **/
            SimpleDateFormat sdfTrailingDT3 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String resTrailingDT = sdfTrailingDT3.format(new Date());
            String resFileName = "res_" + _logMark + "_" + resTrailingDT;
            String resFilePath = TextUtils.isEmpty(filePath) ? resFileName : new File(filePath, resFileName).getPath();
        }


        return res;

    }


    /** P R I V A T E **/

    private Document stringToXml(String str) throws ParserConfigurationException, IOException, SAXException {

        InputStream inputStream;

        // The string is encoded to UTF-8 bytes before it is parsed.
        inputStream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

        // A default DocumentBuilderFactory is not namespace-aware, so namespace-based lookups on
        // the returned document will not match.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(inputStream);

    }

    private InputStream xmlToStream(Document doc) throws TransformerException {

        StreamResult result;
        Source xmlSource;
        Transformer transformer;
        TransformerFactory transFactory;
        StringWriter stringWriter;
        byte[] stringBytes;

        stringWriter = new StringWriter();

        result = new StreamResult(stringWriter);

        xmlSource = new DOMSource(doc);

        transFactory = TransformerFactory.newInstance();
        // newTransformer() without a stylesheet is an identity copy, so the DOM is written out as
        // it stands.
        transformer = transFactory.newTransformer();
        transformer.transform(xmlSource, result);

        String xmlString = stringWriter.toString();
        // Converts CRLF first and then any lone CR, so "a\r\nb\rc" becomes "a\nb\nc" and the bytes
        // sent contain only LF line breaks.
        xmlString = xmlString.replace("\r\n", "\n").replace("\r", "\n");
        stringBytes = xmlString.getBytes(StandardCharsets.UTF_8);

        return new ByteArrayInputStream(stringBytes);

    }

    /**
     * Returns the response body, or throws when no non-empty body was obtained.
     */
    private String httpExecute(String soapAction, InputStream req) throws Exception {

        String res = "";
        Exception exception = null;

        // retry once when the SSL/TLS channel could not be created
        for (int i = 2; i > 0; i--) {
            boolean repeat = false;
            try {
                _lastError = "";
                res = httpExecuteOnce(soapAction, req);
                exception = null;
            }catch(Exception e){
                _lastError = e.toString();
                String err = e.getMessage() == null ? "" : e.getMessage();
                exception = e;
                // A retry happens only when the exception message contains this text; a null
                // message counts as empty and never triggers a retry.
                repeat = i >= 1 & err.contains("Could not create SSL/TLS");
            }

            if (!repeat) i = 0;
        }

        // An empty body also lands here; after an attempt that succeeded with an empty body, the
        // message is empty and the cause is null.
        if(res.equals("")){
            throw new Exception(_lastError, exception);
        }

        return res;

    }

    /**
     * One POST attempt that returns the response body or throws.
     */
    private String httpExecuteOnce(String soapAction, InputStream req) throws Exception {

        _lastError = "";

        URL https_url = new URL(furs_url);
        HttpsURLConnection conn = (HttpsURLConnection)https_url.openConnection();
        conn.setRequestProperty("SOAPAction", soapAction);
        // The certificate's factory supplies both the client key and the trusted CA set for the
        // handshake.
        conn.setSSLSocketFactory(certificate.getSSLFactoryWithClientCertificate());
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        conn.setRequestProperty("Accept", "text/xml");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Copies the request stream in chunks of 4096 bytes; try-with-resources closes the output
        // stream once the body has been written.
        try (OutputStream os = conn.getOutputStream()) {
            final byte[] RequestBuffer = new byte[4096];
            int nLen = 0;
            while ((nLen = req.read(RequestBuffer)) != -1) {
                os.write(RequestBuffer, 0, nLen);
            }
        }

        // Reading the status code completes the exchange; any network or TLS failure surfaces here
        // or during the write above.
        int code = conn.getResponseCode();

        // For 4xx and 5xx codes the error body is read and added to the message, e.g. "HTTP 500:
        // <body>", or the message ends in "." when the body is empty.
        if (code >= 400) {
            String errorDetail = readStream(conn.getErrorStream());
            throw new Exception("FURS je zavrnil zahtevo, HTTP " + code
                    + (errorDetail.isEmpty() ? "." : ": " + errorDetail));
        }

        return readStream(conn.getInputStream());

    }

    /**
     * Returns "" for a null stream. Lines are joined without separators, so line breaks in the
     * body are dropped. Bytes are decoded with the platform default charset.
     */
    private static String readStream(InputStream inputStream) throws Exception {

        if (null != inputStream) {
            StringBuilder text = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            }


            return text.toString();

        }

        return "";

    }


}
