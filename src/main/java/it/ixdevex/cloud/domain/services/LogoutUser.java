/*
 * Empty result type returned by logout, carrying no fields.
 */
package it.ixdevex.cloud.domain.services;

public class LogoutUser {

}
