/*
 * Names the manifest meta-data entries AppUtils reads: each constant's name() is the meta-data
 * key, and its type string, a simple class name, selects the Bundle getter.
 */
package au.gov.welsarix.childsupport.common;

public enum MetaDataEnum {

    SUPPORTS_MYGOV(Integer.class.getSimpleName()),
    BUILD(String.class.getSimpleName()),
    TERMS_CONDITIONS_VERSION(Integer.class.getSimpleName()),
    SERVICE_DESK_IMPL(String.class.getSimpleName()),
    TRACKER_TYPE(String.class.getSimpleName()),
    DYNATRACE_AGENT_PATH(String.class.getSimpleName()),
    GA_TRACKING_ID(String.class.getSimpleName()),
    SEND_EMAIL_ON_CRASH(Boolean.class.getSimpleName()),
    RESTART_ON_CRASH(Boolean.class.getSimpleName()),
    CREATE_HISTORY_ITEM(Boolean.class.getSimpleName());

    private String type;

    MetaDataEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
