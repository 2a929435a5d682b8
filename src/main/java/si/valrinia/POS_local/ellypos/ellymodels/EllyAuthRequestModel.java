package si.valrinia.POS_local.ellypos.ellymodels;

/** Body of the ECR authentication: the ECR's secret. */
public class EllyAuthRequestModel {
    private String secret;

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
