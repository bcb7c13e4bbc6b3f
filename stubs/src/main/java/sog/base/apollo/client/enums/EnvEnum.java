/* Stand-in for the maker's sog.base.apollo.client library (not served by any registry): the project environments. */
package sog.base.apollo.client.enums;

public enum EnvEnum {
    LOCAL, DEV, SIT, UAT, PRE, PRO, PROD;

    /**
     * @return the environment named by the text, ignoring case and surrounding blanks; null for
     *         blank or unknown text
     */
    public static EnvEnum convert(String env) {
        if (env == null) {
            return null;
        }
        String name = env.trim();
        for (EnvEnum value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
