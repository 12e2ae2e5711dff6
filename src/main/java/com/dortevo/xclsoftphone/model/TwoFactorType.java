package com.dortevo.xclsoftphone.model;

/**
 * While checking two factor or security code is mandatory,
 * application needs to know, what type of code application should wait for (the user input).
 *
 */
public enum TwoFactorType {
    /** use for two factor code*/
    TWO_FACTOR_CODE,
    /** use for security code*/
    SECURITY_CODE
}
