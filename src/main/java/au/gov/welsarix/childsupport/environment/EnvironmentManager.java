/*
 * Exposes the environment settings held as build constants through one shared instance. Each
 * getter returns its BuildConfig value unchanged, except getLocalAccess, which turns its string
 * into a Boolean.
 */
package au.gov.welsarix.childsupport.environment;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;

/**
 * Holds the fixed endpoints and settings of the environment
 */
public class EnvironmentManager {
    /**
     * Created when the class loads, so getInstance needs no lock and never returns null.
     */
    private static final EnvironmentManager instance = new EnvironmentManager();

    public static EnvironmentManager getInstance() {
        return EnvironmentManager.instance;
    }


    public Boolean getLocalAccess() {
        // True only for the exact lowercase string "true"; any other value, including "TRUE" or
        // null, gives false.
        return "true".equals(BuildConfig.LOCAL_ACCESS);
    }

    public String getApiEndpoint() {
        return BuildConfig.API_ENDPOINT;
    }

    public String getMyGovAuthUrl() {
        return BuildConfig.MYGOV_AUTH_URL;
    }

    public String getMyGovClientId() {
        return BuildConfig.MYGOV_CLIENT_ID;
    }

    public String getMyGovHostUrl() {
        return BuildConfig.MYGOV_HOST_URL;
    }

    public String getMyGovRedirectUrl() {
        return BuildConfig.MYGOV_REDIRECT_URL;
    }

    public String getMyGovTokenUrl() {
        return BuildConfig.MYGOV_TOKEN_URL;
    }

    public String getRaetContext() {
        return BuildConfig.RAET_CONTEXT;
    }

    public String getRaetDomain() {
        return BuildConfig.RAET_DOMAIN;
    }

    public String getSsoKickoffErrorRedirectUri() {
        return BuildConfig.SSO_ERROR_REDIRECT_URI;
    }

    public String getSsoKickoffUrl() {
        return BuildConfig.SSO_KICKOFF_URL;
    }

    public String getSsoRedirectUrl() {
        return BuildConfig.SSO_REDIRECT_URL;
    }

}
