/*
 * Stand-in for the old ad SDK's AdRequest, which no registry reached here serves: a request with no options.
 */
package com.google.ads;

public class AdRequest {
}
