package com.dorteren.pulsardbs;

import java.io.Serializable;

/**
 * Base of Model005; it adds nothing of its own.
 */
public class Model002 implements Serializable {
}
