/*
 * Sizes and places only the container's first child; any further children are neither sized nor
 * placed.
 */
package com.dorteren.pulsardbs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Centres the container's one child at its preferred size inside the insets.
 */
class BzCenterLayout implements LayoutManager {
  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    // An empty container prefers just its insets, so insets of 5 on every side give 10 by 10.
    Dimension size = parent.getComponentCount() > 0
      ? parent.getComponent(0).getPreferredSize() : new Dimension();
    return new Dimension(size.width + insets.left + insets.right,
      size.height + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    // The minimum equals the preferred size, so the container never asks to be smaller than child
    // plus insets.
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    if (parent.getComponentCount() == 0) return;
    Insets insets = parent.getInsets();
    Component child = parent.getComponent(0);
    Dimension size = child.getPreferredSize();
    int w = parent.getWidth() - insets.left - insets.right;
    int h = parent.getHeight() - insets.top - insets.bottom;
    // A child larger than the space gets a negative offset and overhangs both sides evenly: a
    // 140-wide child in 100 of space starts 20 left of the inset.
    child.setBounds(insets.left + (w - size.width) / 2, insets.top + (h - size.height) / 2,
      size.width, size.height);
  }
}
