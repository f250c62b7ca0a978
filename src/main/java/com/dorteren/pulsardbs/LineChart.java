package com.dorteren.pulsardbs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart of lines, each drawn as its points joined in the order they were added.
 */
class LineChart
  extends Chart
{
  private List<Line> lines = new ArrayList<Line>();

  public List<Line> getLines()
  {
    return lines;
  }

  protected Rectangle2D getDataBounds()
  {
    Rectangle2D bounds = null;
    for (Line line : lines)
      for (Point2D p : line.points)
        if (bounds == null)
          bounds = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
        else
          bounds.add(p);
    return bounds;
  }

  protected void paintData(Graphics2D g2, int x, int y, int w, int h)
  {
    // Signals can have tens of thousands of points, so only segments that reach the clip's
    // X span go into the path; a gap starts a new sub-path.
    Rectangle clip = g2.getClipBounds();
    double left = clip.x - 1, right = clip.x + clip.width + 1;
    for (Line line : lines)
    {
      Path2D.Double path = new Path2D.Double();
      boolean pen = false;
      double x1 = 0, y1 = 0;
      for (int i = 0; i < line.points.size(); i++)
      {
        Point2D p = line.points.get(i);
        double x2 = mapX(p.getX(), x, w), y2 = mapY(p.getY(), y, h);
        if (i > 0 && Math.max(x1, x2) >= left && Math.min(x1, x2) <= right)
        {
          if (!pen)
            path.moveTo(x1, y1);
          path.lineTo(x2, y2);
          pen = true;
        }
        else
          pen = false;
        x1 = x2;
        y1 = y2;
      }
      g2.setColor(line.color);
      g2.draw(path);
    }
  }

  // One line; changes show at the chart's next repaint.
  public static class Line
  {
    private Color color = Color.BLACK;
    private List<Point2D> points = new ArrayList<Point2D>();

    public void setColor(Color color)
    {
      this.color = color;
    }

    public void addPoint(Point2D point)
    {
      points.add(point);
    }

    public void removeAllPoints()
    {
      points.clear();
    }
  }
}
