/*
 * Holds one public string constant, DEVELOPER_KEY, for shared use.
 */
package tw.gov.prisalin.callservice.util;

/**
 * Defines application constants.
 *
 */
public class DeveloperKey {
    public static final String DEVELOPER_KEY =
            "";

}
