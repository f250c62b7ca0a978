package com.dorteren.pulsardbs;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Told when the first level of a point's signal is set in the signal window; t is its time.
 */
interface FirstLevelEditListener
    extends EventListener
{
    int getWhat();

    void edited(ActionEvent actionEvent, double t);
}
