package com.dorteren.pulsardbs;

/**
 * Told when the data shown by a part has been changed by the user.
 */
interface Changeable
{
   void changed();
}
