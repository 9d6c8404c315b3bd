/*
 * Asks whether credentials should be persisted after a successful login.
 */
package it.ixdevex.cloud.activities.login;

public interface ShouldSaveConfiguration {
    boolean shouldSave();
}
