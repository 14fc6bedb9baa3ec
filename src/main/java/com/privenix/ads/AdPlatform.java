/*
 * Ad networks the wrappers can report; facebook is the only one.
 */
package com.privenix.ads;

public enum AdPlatform
{
    facebook, 
}
