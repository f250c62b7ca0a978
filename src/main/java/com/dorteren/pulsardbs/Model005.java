/*
 * Subclass of Model002 that adds no members of its own.
 */
package com.dorteren.pulsardbs;

@SuppressWarnings("serial")
public class Model005 extends Model002{
}
