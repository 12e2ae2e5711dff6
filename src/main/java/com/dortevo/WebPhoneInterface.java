/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.dortevo;

public interface WebPhoneInterface {
}
