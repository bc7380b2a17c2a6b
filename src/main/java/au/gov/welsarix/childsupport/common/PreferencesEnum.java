/*
 * Lists the stored preference keys and, for each, whether Preferences encrypts its string value at
 * rest.
 */
package au.gov.welsarix.childsupport.common;

public enum PreferencesEnum {

    USER_ID("userId", true),
    LAST_LOGON_NAME("lastLoginName", true),
    APP_INSTALL_ID("appInstallId", true),
    REFRESH_TOKEN("refreshToken", true),
    TANDC_VERSION("tcv", true);

    private String value;
    /**
     * Defaults to true, so the one-argument constructor also enables encryption; every constant
     * here passes true explicitly.
     */
    private boolean encrypt = true;

    PreferencesEnum(String value) {
        this.value = value;
    }

    PreferencesEnum(String value, boolean encrypt) {
        this.value = value;
        this.encrypt = encrypt;
    }

    public static PreferencesEnum fromValue(String value) {
        final PreferencesEnum[] values = PreferencesEnum.values();

        for (PreferencesEnum v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        // Reached for any unmatched string, including null, since equals(null) is false.
        throw new IllegalArgumentException("Unknown preference " + value);
    }

    public String getValue() {
        return value;
    }

    public boolean isEncrypt() {
        return encrypt;
    }
}
