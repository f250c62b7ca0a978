/*
 * Subclass of Model007 adding nothing, so it shares Model007's constants and helpers.
 */
package com.dorteren.pulsardbs;

public class Model008
	extends Model007 {
}
