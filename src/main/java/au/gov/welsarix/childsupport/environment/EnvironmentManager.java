package au.gov.welsarix.childsupport.environment;

/**
 * Holds the fixed endpoints and settings of the environment
 */
public class EnvironmentManager {
    /**
     * Eager singleton, created when the class loads.
     */
    private static final EnvironmentManager instance = new EnvironmentManager();

    public static EnvironmentManager getInstance() {
        return EnvironmentManager.instance;
    }


    public Boolean getLocalAccess() {
        // Always false, because two different literals are compared.
        return "true".equals("false");
    }

    /**
     * Every value here is a fixed literal, so the same endpoints apply to every build.
     */
    public String getApiEndpoint() {
        return "https://www.csaonline.gov.au";
    }

    public String getMyGovAuthUrl() {
        return "https://auth.my.gov.au/mga/sps/oauth/oauth20/authorize";
    }

    public String getMyGovClientId() {
        return "YOUR_MYGOV_CLIENT_ID";
    }

    public String getMyGovHostUrl() {
        return "https://auth.my.gov.au/";
    }

    public String getMyGovRedirectUrl() {
        // The redirect uses the custom scheme au.gov.csaonline. The SSO kickoff error redirect
        // below uses the same prefix.
        return "au.gov.csaonline:/oidcclient/redirect_uri";
    }

    public String getMyGovTokenUrl() {
        return "https://auth.my.gov.au/mga/sps/oauth/oauth20/token";
    }

    public String getRaetContext() {
        return "/raetws/rest/service";
    }

    public String getRaetDomain() {
        return "https://www.centrelink.gov.au";
    }

    public String getSsoKickoffErrorRedirectUri() {
        return "au.gov.csaonline:/oidcclient/";
    }

    public String getSsoKickoffUrl() {
        return "https://www.csaonline.gov.au/sso/sps/oidc/rp/childsupport/kickoff/mygov-mobile";
    }

    public String getSsoRedirectUrl() {
        return "https://www.csaonline.gov.au/csp";
    }

}
