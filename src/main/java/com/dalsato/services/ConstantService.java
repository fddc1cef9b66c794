/*
 * Holds integer codes for four country settings, numbered 1 to 4, and three device model name
 * strings, all as public static constants.
 */
package com.dalsato.services;

public class ConstantService
{

    public final static int SETTINGS_COUNTRY_NIGERIA = 1;
    public final static int SETTINGS_COUNTRY_GHANA = 2;
    public final static int SETTINGS_COUNTRY_SIERRA_LEONE = 3;
    public final static int SETTINGS_COUNTRY_GAMBIA = 4;
    public static final String CREDENCE_ONE_DEVICE = "Samsung GT-I8190";
    public static final String CREDENCE_TWO_DEVICE = "ZalraFen CID";
    public static final String HYF_DEVICE = "Alps vericheck";
}
