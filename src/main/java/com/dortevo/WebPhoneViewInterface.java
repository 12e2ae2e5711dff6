package com.dortevo;

/**
 * <pre>
 *
 *  Callback interface for the view to implement.
 *
 * </pre>
 */
public interface WebPhoneViewInterface {

}
