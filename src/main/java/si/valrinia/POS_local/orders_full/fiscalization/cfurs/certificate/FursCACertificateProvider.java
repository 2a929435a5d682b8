/*
 * Supplies three PEM-encoded X.509 certificates as fixed strings, one per getter, with no fields,
 * input or side effects. Each getter only concatenates string literals, so its result is a
 * compile-time constant: every call returns the same interned String and no work happens at run
 * time. Nothing links the three methods, so they can be called in any order and on any instance.
 * The text is data, so an edit inside a block changes or breaks the certificate it encodes.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

/**
 * Package-private, so only classes in this certificate package can create it; it holds no state,
 * so one instance serves as well as many.
 */
class FursCACertificateProvider {
	/**
	 * Returns the certificate exposed as the site certificate. The text keeps the PEM layout: a
	 * BEGIN line, base64 body lines of 64 characters, a shorter final body line, and an END line,
	 * each ending in a newline, the last one included.
	 */
	public String getSiteCertificate() {
		// Every piece ends with a newline, so joining them yields the multi-line PEM block;
		// dropping one merges two body lines, or a body line and the END marker, which PEM readers
		// may reject. The body must stay unchanged character for character, because it is the
		// base64 form of the certificate's DER bytes and one altered character corrupts the
		// encoding or makes the certificate's signature fail to verify.
		return "-----BEGIN CERTIFICATE-----\n" +
				"MIIINDCCBpygAwIBAgIMSiBPUAAAAABWflR8MA0GCSqGSIb3DQEBCwUAMFcxCzAJ\n" +
				"BgNVBAYTAlNJMRwwGgYDVQQKExNSZXB1Ymxpa2EgU2xvdmVuaWphMRcwFQYDVQRh\n" +
				"Ew5WQVRTSS0xNzY1OTk1NzERMA8GA1UEAxMIU0lHT1YtQ0EwHhcNMjMxMTA3MDcy\n" +
				"MzQ3WhcNMjQxMjA3MDc1MzQ3WjCBrTELMAkGA1UEBhMCU0kxGjAYBgNVBAoTEXN0\n" +
				"YXRlIGF1dGhvcml0aWVzMRAwDgYDVQQLEwdzZXJ2ZXJzMXAwEAYDVQQHEwlManVi\n" +
				"bGphbmEwEQYLKwYBBAGCNzwCAQMTAlNJMBQGA1UEBRMNMTIzNzA3MzAxMzA0ODAY\n" +
				"BgNVBA8TEUdvdmVybm1lbnQgRW50aXR5MBkGA1UEAxMSYmxhZ2FqbmUuZnUuZ292\n" +
				"LnNpMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA3lAjbEv4Uk+itgYk\n" +
				"oIuzK4Xt1O4SPgE0v8raxjV7STkMW0+JZrBQ5zWhv+vKXaXVwrm0MyBNOk3PRfcR\n" +
				"JW0sc32DO2ulMEvREuXFYvyuY2OtUtnBlDB+iNxmTjcVgOAqWzysJayuxoA2bMLG\n" +
				"oVg5DulyPu50lbNt9orYW3+4ZxNEzbjv6+DBsapj2F6WhvwwLHTX4aCF/JTn5gUF\n" +
				"GGaJ6RW0J+VFQf9sr95CEqKSXmhj36ZQdt1hvcVpZt932iNcXVzn8Z+JKmppUT/6\n" +
				"x/D+x5kY53WuoVKNjz58pa4JZOUhosjJMSmnNu3cTLGgXNAp5W6X2ByiXTuIPPuI\n" +
				"0Hiso1rQvl8EQ/8Maahn6GogcqbmpejC+//1t6tmC6s4p1AtY/O9NXSh1/z4mrED\n" +
				"9LdIW3aXwR+qEpmPDgbN1JduKqL3hySFqKXXtkNH44xfsCKGlEc2qI1KzFtmbTSw\n" +
				"LTfNeehPxugwPP2oVNZ8tNb5heCLtArRwLtWPCGDV6QDzS8jzGJnJUbe05CKWhpX\n" +
				"L0ZSynmOidyGTfFVjpRhXapw/GNA0TP7V6M+sGvOgPX5df03D+ztvuf/Y2081j1V\n" +
				"bCS7VTitBvOOSJ+iZZ54BSqVgtTUNWyvB+FHdG3Q6GOs0e/wjxhRVPw6CjsBGG00\n" +
				"0rqCCmjrwow7g+1XiFd966eNBtkCAwEAAaOCAycwggMjMA4GA1UdDwEB/wQEAwIF\n" +
				"oDAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwSwYDVR0gBEQwQjA1Bgor\n" +
				"BgEEAa9ZAQ0JMCcwJQYIKwYBBQUHAgEWGWh0dHA6Ly93d3cuY2EuZ292LnNpL2Nw\n" +
				"cy8wCQYHBACL7EABBDCBowYIKwYBBQUHAQMEgZYwgZMwCAYGBACORgEBMHIGBgQA\n" +
				"jkYBBTBoMDIWLGh0dHBzOi8vd3d3LmNhLmdvdi5zaS9jcHMvc2lnb3ZjYV9wZHNf\n" +
				"ZW4ucGRmEwJlbjAyFixodHRwczovL3d3dy5jYS5nb3Yuc2kvY3BzL3NpZ292Y2Ff\n" +
				"cGRzX3NsLnBkZhMCc2wwEwYGBACORgEGMAkGBwQAjkYBBgMwdwYIKwYBBQUHAQEE\n" +
				"azBpMD4GCCsGAQUFBzAChjJodHRwOi8vd3d3LnNpZ292LWNhLmdvdi5zaS9jcnQv\n" +
				"c2lnb3YtY2EyLWNlcnRzLnA3YzAnBggrBgEFBQcwAYYbaHR0cDovL29jc3Auc2ln\n" +
				"b3YtY2EuZ292LnNpMB0GA1UdEQQWMBSCEmJsYWdham5lLmZ1Lmdvdi5zaTCCATIG\n" +
				"A1UdHwSCASkwggElMIGxoIGuoIGrhixodHRwOi8vd3d3LnNpZ292LWNhLmdvdi5z\n" +
				"aS9jcmwvc2lnb3YtY2EyLmNybIZ7bGRhcDovL3g1MDAuZ292LnNpL2NuPVNJR09W\n" +
				"LUNBLG9yZ2FuaXphdGlvbklkZW50aWZpZXI9VkFUU0ktMTc2NTk5NTcsbz1SZXB1\n" +
				"Ymxpa2ElMjBTbG92ZW5pamEsYz1TST9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0\n" +
				"MG+gbaBrpGkwZzELMAkGA1UEBhMCU0kxHDAaBgNVBAoTE1JlcHVibGlrYSBTbG92\n" +
				"ZW5pamExFzAVBgNVBGETDlZBVFNJLTE3NjU5OTU3MREwDwYDVQQDEwhTSUdPVi1D\n" +
				"QTEOMAwGA1UEAxMFQ1JMNjkwEwYDVR0jBAwwCoAIRl5A5VPt/v4wEQYDVR0OBAoE\n" +
				"CEs2K2EBIdP+MAkGA1UdEwQCMAAwDQYJKoZIhvcNAQELBQADggGBAFaBxYN1VrRC\n" +
				"yirCz2A33QqBqF8m1VuagIgc2sklyja5LEEAVyUUmTSmPndnF9T9vfYV3/VmjOAF\n" +
				"6uh5W0mzgDLka4cetaPOCpqSms7aHGT/uz1gRBAmGb8szrbjPnaW4/CZDbpPXrKR\n" +
				"HNJ1vS+VEvfJgz07BTYsce9hCDfMwvNHo2j5raQJIi5PAEtNz5dVIQQ3ghLpD4vG\n" +
				"nAXvxF3oN872goVJz1jrau/CS8r9Cggcslu69owxdVDMwrv2P46QwC6oCSzv87BJ\n" +
				"KQY9/jk9pBjfXjC2D+vcmdnNcH2t178262NzB18qwlx4jFQgQDzgp/Z0FDiL/vpv\n" +
				"qEjrnF2lyFg/VYNrJcglAAD6W6OREOLYWVDtWAuQBpaMro3CM7ovsJpOAXfNNEeV\n" +
				"lpXO3POpIkjRWZKAOSS1xT8PTDjhC1tP2sp326miuywI3/4p/N+FCT9fElfRYm6m\n" +
				"rdP+3mWF016OrwsIqy8kkSkOLUnsoNTfiOTXa08XE2m4S22Vyh7axQ==\n" +
				"-----END CERTIFICATE-----\n";
	}

	/**
	 * Returns the certificate exposed as the intermediate certificate, in the same PEM layout and
	 * with the same constant-string behaviour as getSiteCertificate; only the body differs.
	 */
	public String getIntermediateCertificate() {
		// Replacing this certificate means replacing the whole text from the BEGIN marker through
		// the END marker. A certificate of another size just changes the number of body lines, and
		// the final body line may be any length up to 64 characters.
		return "-----BEGIN CERTIFICATE-----\n" +
				"MIIGczCCBNugAwIBAgINAKDja2cAAAAAVx3Q6TANBgkqhkiG9w0BAQsFADBcMQsw\n" +
				"CQYDVQQGEwJTSTEcMBoGA1UEChMTUmVwdWJsaWthIFNsb3ZlbmlqYTEXMBUGA1UE\n" +
				"YRMOVkFUU0ktMTc2NTk5NTcxFjAUBgNVBAMTDVNJLVRSVVNUIFJvb3QwHhcNMTYw\n" +
				"NTI0MTIwMzE4WhcNMzUxMjIyMjMwMDAwWjBXMQswCQYDVQQGEwJTSTEcMBoGA1UE\n" +
				"ChMTUmVwdWJsaWthIFNsb3ZlbmlqYTEXMBUGA1UEYRMOVkFUU0ktMTc2NTk5NTcx\n" +
				"ETAPBgNVBAMTCFNJR09WLUNBMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKC\n" +
				"AYEAzAvWrxaRhPxuBOB0ce90xL4DQWJ6n15ADhjZs2IsVgXYbOPbKQ/UuWDZI9Ak\n" +
				"EgmQHhHHj1x6U2KQz9c7OzG2i/iqc/x4703oTPim7rwyV3Md1YLZSmCVHy8T1AyO\n" +
				"ffMV0YzzzHzjHkDvDEOvTmSB6I8vL0oPa9JWxfsI0gBZca/0UATRrIK2xQ1ZAEf6\n" +
				"eWf95H3EkZLBgfJKe9ieJTCKEBWxkxhGKkFyNzwSktauJppC/E6GqaTyrC9OZub1\n" +
				"IKji5Moj0caEhuExBn7oH9DRwc0prmE8nJCkn2JbNruAF9R7u5T8R7lePhaM0mWy\n" +
				"FLzTA25LzLyBuRS88+EAa5YRfQeDn+/nI6mrqIxuQUvm90uJ/ip1XToj/6Pihyjw\n" +
				"XvrU5uzlU/f375AdQEX3ct7plkHB5+3MJh6AhRf+RE/ISjGaRQMKSZ7wcXSbqAkE\n" +
				"XSmuHsKjiB4F4TNIKrkPDGsptvRmFLfS7GMRCvd2Bd/EeolBx+7Ip3KaVgS4YntO\n" +
				"aa5VAgMBAAGjggI3MIICMzASBgNVHRMBAf8ECDAGAQH/AgEAMA4GA1UdDwEB/wQE\n" +
				"AwIBBjA6BgNVHSAEMzAxMC8GBFUdIAAwJzAlBggrBgEFBQcCARYZaHR0cDovL3d3\n" +
				"dy5jYS5nb3Yuc2kvY3BzLzBpBggrBgEFBQcBAQRdMFswNgYIKwYBBQUHMAKGKmh0\n" +
				"dHA6Ly93d3cuY2EuZ292LnNpL2NydC9zaS10cnVzdC1yb290LmNydDAhBggrBgEF\n" +
				"BQcwAYYVaHR0cDovL29jc3AuY2EuZ292LnNpMBEGA1UdDgQKBAhGXkDlU+3+/jCC\n" +
				"ATwGA1UdHwSCATMwggEvMIG3oIG0oIGxhipodHRwOi8vd3d3LmNhLmdvdi5zaS9j\n" +
				"cmwvc2ktdHJ1c3Qtcm9vdC5jcmyGgYJsZGFwOi8veDUwMC5nb3Yuc2kvY249U0kt\n" +
				"VFJVU1QlMjBSb290LG9yZ2FuaXphdGlvbklkZW50aWZpZXI9VkFUU0ktMTc2NTk5\n" +
				"NTcsbz1SZXB1Ymxpa2ElMjBTbG92ZW5pamEsYz1TST9jZXJ0aWZpY2F0ZVJldm9j\n" +
				"YXRpb25MaXN0MHOgcaBvpG0wazELMAkGA1UEBhMCU0kxHDAaBgNVBAoTE1JlcHVi\n" +
				"bGlrYSBTbG92ZW5pamExFzAVBgNVBGETDlZBVFNJLTE3NjU5OTU3MRYwFAYDVQQD\n" +
				"Ew1TSS1UUlVTVCBSb290MQ0wCwYDVQQDEwRDUkwxMBMGA1UdIwQMMAqACEyjw2he\n" +
				"CAJjMA0GCSqGSIb3DQEBCwUAA4IBgQCU34PVpgaCGSgDsirSHlzkaW5Lj6wO5E6C\n" +
				"/PJ+rMClkTqla5oDvRK2BGo2FNZ39Lit8D8Ohb2oS7IxpYhzJ/rhBnYLORXL1C5k\n" +
				"KNcJtQGfjS9LcTB1K42/IM6bXusrDYTZrxpT3VFYlZWQtJoRB+L/mR4Rdiqd0bhI\n" +
				"y2agJXBLEagQIbjnPdanSUmTo5B0FHEpWt0EMiCUYyiCajlCXWghU+agT8aNsK9V\n" +
				"Seia5cqpO94tsYuwOHwfI2/8RWzdVFdxagra9zQLje8vhUSpBlL7pD+kHmOPSUwm\n" +
				"EfWdED62AKRhArHu0ftU1jWrJoxroNf6qhrTINj94kFsUvdYUGhrTIyIKVLNEjba\n" +
				"i+dPpB/XmU4OWm16OE16RhF4Vp8me7fuatpIthX6ESiUmyHDV4ObDIkMfzvH6u6I\n" +
				"5sfbgdx7tMPvtPMcTkrbakESUBgR36aslO6lk3ZMldwfBGex+TCX2LQs0O8Hx0T2\n" +
				"h8iwua9A+WawAYDf3VhnmlNEwlNdqTA=\n" +
				"-----END CERTIFICATE-----\n";
	}

	/**
	 * Returns the certificate exposed as the root certificate, with the same layout and
	 * constant-string behaviour as the other two getters.
	 */
	public String getRootCertificate() {
		// Once the line breaks are removed, the base64 body length must be a multiple of four,
		// counting any trailing padding characters. That is what lets a decoder turn it back into
		// bytes, so lines must not be trimmed or joined by hand.
		return "-----BEGIN CERTIFICATE-----\n" +
				"MIIEijCCAvKgAwIBAgINAJCud3YAAAAAVx3QbzANBgkqhkiG9w0BAQsFADBcMQsw\n" +
				"CQYDVQQGEwJTSTEcMBoGA1UEChMTUmVwdWJsaWthIFNsb3ZlbmlqYTEXMBUGA1UE\n" +
				"YRMOVkFUU0ktMTc2NTk5NTcxFjAUBgNVBAMTDVNJLVRSVVNUIFJvb3QwHhcNMTYw\n" +
				"NDI1MDczODE3WhcNMzcxMjI1MDgwODE3WjBcMQswCQYDVQQGEwJTSTEcMBoGA1UE\n" +
				"ChMTUmVwdWJsaWthIFNsb3ZlbmlqYTEXMBUGA1UEYRMOVkFUU0ktMTc2NTk5NTcx\n" +
				"FjAUBgNVBAMTDVNJLVRSVVNUIFJvb3QwggGiMA0GCSqGSIb3DQEBAQUAA4IBjwAw\n" +
				"ggGKAoIBgQDTy5wtwuAwQ2UxJP9LsDjZqVPXNdHbt0uTtHKN8cuV0lMrdJsymqQv\n" +
				"PgIG3a9wFaGqzxGHimZ7y8wdcERcj6zK5sNbJ7SNo44Qv25UdAhwiiPoysd0xGaR\n" +
				"IN1L6KWEdaWYlYKLG+EgJAdGqwxlNkBni3XuqdmRKRvtby1FwtbiYAGx8045Kztv\n" +
				"P4W+CPZTK3uiyUWhRIGAZppgOhvEvgzMMBB/ETY4SuaboZZTnJTMEcYETKJVS/+A\n" +
				"4a+MHDX8uZM33/ldPdzrDSdsRMlZZitWb/8EG/f1acNdwxj+vafZZC+in2DZcmw9\n" +
				"PHXyJSeYLjq4yd1Ndb2rsCJhWAE3KKYgnS5gXPuQvEZDuP5t2MBmIiRrNHgi5bni\n" +
				"WOlIOO5MvQF7bj5A6tHCCkKTZ8MmLz8HW8+v4x3oOuJl4YSRP/VmAP2qM0ZC7BY+\n" +
				"0hNlLw4JU/bkKnUUnBkzFppF4dtXz8841Kf37VhD5A6YXMTgMT+UpG9LSqLVSo0m\n" +
				"qR1kJQg1DecCAwEAAaNLMEkwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMC\n" +
				"AQYwEwYDVR0jBAwwCoAITKPDaF4IAmMwEQYDVR0OBAoECEyjw2heCAJjMA0GCSqG\n" +
				"SIb3DQEBCwUAA4IBgQAmI4W7XUEZbpKDiu4BiwQ1GX+rj9zWM8H5eZZeI/Xwzt3q\n" +
				"22E7Wq/dWOlCiUDv+dlnEX9N8e3pEXuxQQ/tpNIWtu/B/Yv2ESss7/wHBkYMzwIL\n" +
				"7Tvejwm5M6smgFREQmXX56/NUA7KyIihEpwqlTs+VDxIc/Z8eNSb/5P3ReQphGP8\n" +
				"+n4a51zgclewL3gdMMYT/YhfsWWI2l6XE4F7/h7Pe79XMMFwkkOmmfBVn5jFI0K9\n" +
				"dBwxjhKl2UVqKlrIWM291t0+NQsZfwMczgcPh0WTFaFrvTQc4N711LjlkRxLBbUn\n" +
				"JrzP0QmYFsbh8VVLOntt3sZntsE3LZ+ojlnHt6bF798W4u3esrfzojakKDI6CpTL\n" +
				"P17+blntujayk9bGwxn+9Zl460dH5a1Ceuy8e8kuQU5NDwQOikszh9zxdnxaGIyc\n" +
				"ChLXorPChYeubTFQYjIhoGgWX5Q1dFUp0nGBCErh112qVAGzG3xZrr6sDMq4QGRn\n" +
				"W53qBgYR1tAwcx7jvCs=\n" +
				"-----END CERTIFICATE-----\n";
	}
}
