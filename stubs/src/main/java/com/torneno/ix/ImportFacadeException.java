/* Stand-in for the host's ImportFacadeException and its kinds of failure. */
package com.torneno.ix;

public class ImportFacadeException extends Exception {
    public enum ImportFailure {
        ASYNC_INSPECT_REJECTION("asyncInspectRejection"),
        UNREADABLE_PACKAGE("unreadablePackage");

        private final String key;

        ImportFailure(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
