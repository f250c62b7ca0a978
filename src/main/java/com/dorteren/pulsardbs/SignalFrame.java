/*
 * Shows one stored signal as a zoomable line chart inside a scroll pane, with a red vertical
 * marker at the measurement time and toolbar readouts of that time and of a first-level
 * coefficient. setData stores a list item and an index into its amplitude list, then dataChanged
 * rebuilds both chart lines and updateXAxis picks tick marks from the item's measure duration. The
 * two scale sliders and the three fit buttons set the chart's preferred size relative to the
 * viewport, and window resizes reapply the slider scale. With the edit toggle on, a left click
 * inside the plot area is turned into an X value and sent once to every registered
 * FirstLevelEditListener. The report button hands the current signal and the visible X range to a
 * preview dialog.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Constructing the frame reads Global.mainFrame's icon and registers
 * Global.rFirstLevelEditListener, so both must be set before any SignalFrame is created.
 */
public class SignalFrame
    extends JFrame
{
    // --- Свойства ---
    // Диалог
    private JPanel mainPanel = new JPanel();
    private JToolBar toolBar = new JToolBar();
    private JButton toSizeButton = new JButton();
    private JButton toWidthButton = new JButton();
    private JButton toHeightButton = new JButton();
    private JToggleButton editButton = new JToggleButton();
    private JButton reportButton = new JButton();
    private JLabel xScaleLabel = new JLabel();
    private JSlider xScaleSlider = new JSlider();
    private JLabel yScaleLabel = new JLabel();
    private JSlider yScaleSlider = new JSlider();
    private JLabel tLabel1 = new JLabel();
    private JLabel tLabel2 = new JLabel();
    private JLabel tLabel3 = new JLabel();
    private JLabel kLabel1 = new JLabel();
    private JLabel kLabel2 = new JLabel();
    private JLabel kLabel3 = new JLabel();
    private JScrollPane chartScrollPane = new JScrollPane();
    private LineChart signalLineChart = new LineChart();
    // ---
    private LineChart.Line signalLine = new LineChart.Line();
    /**
     * Holds two points only, from the chart's minimum Y to its maximum Y at measureT, and is
     * rebuilt by each dataChanged call.
     */
    private LineChart.Line markerLine = new LineChart.Line();

    // Данные
    private Data.Item item = null;
    /**
     * Index into the item's XiList; -1, or any index at or past the list's end, leaves signal null
     * and puts the marker at time 0.
     */
    private int itemChartIndex = -1;
    /**
     * Raw samples of the chosen amplitude element; sample i is drawn at X = deltaX * i and Y = kY
     * * signal[i].
     */
    private short[] signal = null;
    /**
     * X step between consecutive samples, copied from the RItem when a signal is present and left
     * at 0 otherwise.
     */
    private float deltaX = 0f;
    private float firstLevelT = 0f;
    private float kY = 0f;
    private float measureY = 0f;
    private float measureT = 0f;
    /**
     * Shown through Global.firstLevelKtoStr in kLabel2 and passed on to the report preview.
     */
    private float firstLevelK = 0f;
    /**
     * Holds the FirstLevelEditListener registrations that signalLineChart_mouseClicked notifies.
     */
    private javax.swing.event.EventListenerList listenerList =
        new javax.swing.event.EventListenerList();
    

    // --- Конструктор ---
    public SignalFrame()
    {
        // Настраивает свойства окна
        setIconImage(Global.mainFrame.getIconImage());

        // Настраиваем контейнер
        setContentPane(mainPanel);
        // Наполняем главную панель
        createMainPanel();
        // Применяем язык
        languageChanged();
        // Настраиваем элементы в соответствии с данными
        dataChanged();

        // --- Вспомогательные события ---
        addComponentListener(new ComponentAdapter()
        {
            // Reapplying the slider scale on every resize keeps the zoom relative to the current
            // viewport; with the X slider at 2000 the chart stays twice the viewport width
            // whatever the window size.
            public void componentResized(ComponentEvent e)
            {
                frame_componentResized(e);
            }
        });
        // Every frame reports first-level clicks to this global listener without any setup by the
        // caller; more listeners can be added through addFirstLevelEditListener.
        addFirstLevelEditListener(Global.rFirstLevelEditListener);
    }
    
    // --- Обработчики событий ---
    private void frame_componentResized(ComponentEvent e)
    {
        scaleChanged();
    }
    
    // --- Работа с компонентами ---
    private void createMainPanel()
    {
        // The toolbar sits on top and the scroll pane takes the rest; createMainPanel must run
        // before languageChanged and dataChanged in the constructor, because those write into the
        // components and chart lines set up here.
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(chartScrollPane, BorderLayout.CENTER);

        createToolBar();
        createChartScrollPane();
    }

    private void createToolBar()
    {
        JToolBar toolbar = toolBar;
        
        // Параметры
        toolbar.setFloatable(false);
        
        // Содержимое
        toolbar.add(toWidthButton);
        toolbar.add(toHeightButton);
        toolbar.add(toSizeButton);
        toolbar.addSeparator(new Dimension(2, 0));
        toolbar.add(editButton);
        toolbar.add(reportButton);
        toolbar.addSeparator();
        toolbar.add(xScaleLabel);
        toolbar.addSeparator(new Dimension(2, 0));
        toolbar.add(xScaleSlider);
        toolbar.addSeparator();
        toolbar.add(yScaleLabel);
        toolbar.addSeparator(new Dimension(2, 0));
        toolBar.add(yScaleSlider);
        toolBar.addSeparator(new Dimension(4, 0));
        // tLabel1 and tLabel3 get fixed texts from languageChanged, while tLabel2 between them
        // shows the measurement time written by dataChanged; kLabel1 to kLabel3 follow the same
        // pattern for the first-level coefficient.
        toolBar.add(tLabel1);
        toolBar.add(tLabel2);
        toolBar.add(tLabel3);
        toolBar.addSeparator(new Dimension(4, 0));
        toolBar.add(kLabel1);
        toolBar.add(kLabel2);
        toolBar.add(kLabel3);
        toolBar.addSeparator(new Dimension(2, 0));
        // Icons and listeners are attached after the components are added; the four plain buttons
        // and the edit toggle all route to button_actionPerformed.
        createButton(toWidthButton, "towidth.gif");
        createButton(toHeightButton, "toheight.gif");
        createButton(toSizeButton, "tosize.gif");
        createButton(reportButton, "print.gif");
        createEditButton();
        createScaleSlider(xScaleSlider);
        createScaleSlider(yScaleSlider);
        
        // Уточнение свойств компонентов
        editButton.setBorderPainted(true);
    }

    // Значок на кнопке загружается из ресурсов
    private void createButton(JButton button, String filename)
    {
        button.setIcon(loadIcon(filename));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
    }

    private void createEditButton()
    {
        JToggleButton button = editButton;
        
        button.setIcon(loadIcon("editfirstlevel.gif"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
    }
    
    private void createScaleSlider(JSlider slider)
    {
        // Интерфейс
        slider.setPaintTicks(true);
        // The range 1000..10000 is read by scaleChanged as thousandths, giving a zoom factor from
        // 1x to 10x; 1000 is the 1:1 position the fit buttons set.
        slider.setMinimum(1000);
        slider.setMaximum(10000);
        slider.setPaintTrack(true);
        slider.setPaintLabels(false);
        // One major tick per whole zoom factor, ten ticks from 1x to 10x.
        slider.setMajorTickSpacing(1000);
        
        slider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                slider_stateChanged(e);
            }
        });
    }
    
    /**
     * Any exception while locating or loading the resource is swallowed, so the method returns
     * null and the button shows no icon instead of failing construction.
     */
    private Icon loadIcon(String fileName)
    {
        ImageIcon icon = null;
        try
        {
            icon = new ImageIcon(getClass().getResource("/resources/" + fileName));
        }
        catch (Exception x) {}
        
        return icon;
    }
    
    private void createChartScrollPane()
    {
        JScrollPane pane = chartScrollPane;
        // Keeping both scroll bars always visible means the viewport extent used by scaleChanged
        // and the fit buttons does not change as zooming makes the chart overflow.
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        pane.setViewportView(signalLineChart);
        
        createSignalChart();
    }

    private void createSignalChart()
    {
        LineChart chart = signalLineChart;
        
        // --- Интерфейс---
        // Параметры
        chart.setXLabelFont(Global.chartXLabelFont);
        chart.setYLabelFont(Global.chartYLabelFont);
        // Свойства
        chart.setMarginBottom(32);
        // События
        chart.addCrosshairHintPaintListener(Global.signalChartPaintListener);
        
        // --- Данные ---
        // Параметры
        signalLine.setColor(Color.BLUE);
        chart.getLines().add(signalLine);
        markerLine.setColor(Color.RED);
        chart.getLines().add(markerLine);
        // Оси
        chart.setAutoMarksX(false);
        chart.marksX.removeAll();
        chart.setAutoMaxX(false);
        chart.setAutoMinX(false);
        // These starting X settings match the 1000-duration case of updateXAxis, which replaces
        // them on every dataChanged call, including the one in the constructor.
        chart.setMaxX(1000f);
        for (int i = 100; i < 1000; i += 100)
        {
            Chart.Mark mark = new Chart.Mark();
            mark.setValue(i);
            mark.setText(Integer.toString(i));
            chart.marksX.add(mark);
        }
        
        chart.setAutoMarksY(false);
        chart.marksY.removeAll();
        chart.setAutoMinY(false);
        chart.setAutoMaxY(false);
        // The Y range is set only here, so every signal is drawn against -100..100 with nine marks
        // from -80 to 80 in steps of 20.
        chart.setMinY(-100f);
        chart.setMaxY(100f);
        for (int i = -80; i <= 80; i += 20)
        {
            Chart.Mark mark = new Chart.Mark();
            mark.setValue(i);
            mark.setText(Integer.toString(i));
            chart.marksY.add(mark);
        }
        
        // Clicks are used only while the edit toggle is selected; see
        // signalLineChart_mouseClicked.
        signalLineChart.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                signalLineChart_mouseClicked(e);
            }
        });
    }
    
    // --- Обработчики событий компонентов ---
    private void button_actionPerformed(ActionEvent e)
    {
        // Each branch compares the source by identity, so exactly one handler runs for a click on
        // any of the five toolbar buttons.
        Object o = e.getSource();
        if (o == toWidthButton)
        {
            toWidthButton_actionPerformed(e);
        }
        if (o == toHeightButton)
        {
            toHeightButton_actionPerformed(e);
        }
        if (o == toSizeButton)
        {
            toSizeButton_actionPerformed(e);
        }
        if (o == reportButton)
        {
            reportButton_actionPerformed(e);
        }
        if (o == editButton)
        {
            editButton_actionPerformed(e);
        }
    }

    // Масштаб по-ширине
    private void toWidthButton_actionPerformed(ActionEvent e)
    {
        // В ползунках устанавливаем позицию 1 к 1
        xScaleSlider.setValue(1000);
        // Размер канвы
        int w = (int)chartScrollPane.getViewport().getExtentSize().getWidth();

        // В графике меняем предпочтительные размеры
        signalLineChart.setPreferredSize(new Dimension(w, signalLineChart.getHeight()));
        // Setting the slider to 1000 fires scaleChanged when the value actually changes, which
        // sizes the chart to the inset-reduced viewport; this handler then overrides that with the
        // full viewport width while keeping the chart's current height, and revalidate makes the
        // scroll pane lay out again.
        signalLineChart.revalidate();
    }

    // Масштаб по высоте
    private void toHeightButton_actionPerformed(ActionEvent e)
    {
        // В ползунках устанавливаем позицию 1 к 1
        yScaleSlider.setValue(1000);
        // Размер канвы
        int h = (int)chartScrollPane.getViewport().getExtentSize().getHeight();

        // В графике меняем предпочтительные размеры
        signalLineChart.setPreferredSize(new Dimension(signalLineChart.getWidth(), h));
        // Mirror of the width fit: the X zoom and the chart's current width are kept, only the
        // height is set to the viewport's.
        signalLineChart.revalidate();
    }

    // Масштаб по-размеру
    private void toSizeButton_actionPerformed(ActionEvent e)
    {
        // В ползунках устанавливаем позицию 1 к 1
        xScaleSlider.setValue(1000);
        yScaleSlider.setValue(1000);
        // Размер канвы
        int w = (int)chartScrollPane.getViewport().getExtentSize().getWidth();
        int h = (int)chartScrollPane.getViewport().getExtentSize().getHeight();

        // В графике меняем предпочтительные размеры
        signalLineChart.setPreferredSize(new Dimension(w, h));
        // Both sliders are reset before the size is set, so any resizes they trigger are
        // overwritten by this exact viewport size.
        signalLineChart.revalidate();
    }

    /**
     * The preview opens with Global.mainFrame as parent even when no item is loaded; in that case
     * it gets no data.
     */
    private void reportButton_actionPerformed(ActionEvent e)
    {
        SignalReportPreviewDialog dialog =
            new SignalReportPreviewDialog(Global.mainFrame);

        // Текущие данные выводятся в предпросмотр
        if (item != null)
        {
            SignalReportPreviewDialog.LocalData data =
                new SignalReportPreviewDialog.LocalData();
            data.signal = signal;
            data.deltaX = deltaX;
            data.firstLevelK = firstLevelK;
            data.kY = kY;
            data.x = measureT;
            // getRangeX reports only the X window currently scrolled into view, so the report
            // follows the user's zoom and scroll position.
            data.range = getRangeX();
            data.item = item;
            dialog.setData(data);
        }

        // Отображаем
        dialog.setVisible(true);
    }

    private void editButton_actionPerformed(ActionEvent e)
    {
        
    }

    /**
     * Both sliders share one handler because scaleChanged always reads the two values together.
     */
    private void slider_stateChanged(ChangeEvent e)
    {
        Object o = e.getSource();
        if (o == xScaleSlider)
        {
            scaleSlider_stateChanged(e);
        }
        if (o == yScaleSlider)
        {
            scaleSlider_stateChanged(e);
        }
    }
    
    private void scaleSlider_stateChanged(ChangeEvent e)
    {
        JSlider slider = (JSlider)e.getSource();
        // Intermediate values during a drag are ignored, so the chart is resized once when the
        // thumb is released rather than on every pixel of movement.
        if (!slider.getValueIsAdjusting())
        {
            scaleChanged();
        }
    }

    /**
     * Example: a viewport of 800 by 400 with a 1-pixel border on each side gives a 798 by 398
     * canvas; X slider 2000 and Y slider 1000 then give a preferred size of 1596 by 398.
     */
    private void scaleChanged()
    {
        // --- Получаем данные ---
        // Коэффициент масштабирования
        float x_scale = 0.001f * xScaleSlider.getValue();
        float y_scale = 0.001f * yScaleSlider.getValue();
        // Размер канвы
        Dimension canvas_size = chartScrollPane.getViewport().getExtentSize();
        int canvas_w = (int)canvas_size.getWidth();
        int canvas_h = (int)canvas_size.getHeight();
        // Вычитаем рамку панели прокрутки
        Insets insets = chartScrollPane.getInsets();
        if (insets != null)
        {
            canvas_w -= insets.left + insets.right;
            canvas_h -= insets.top + insets.bottom;
            // Before the first layout the extent can be smaller than the border, and a negative
            // size would otherwise reach setPreferredSize; it is clamped to 0.
            if (canvas_w < 0)
            {
                canvas_w = 0;
            }
            if (canvas_h < 0)
            {
                canvas_h = 0;
            }
        }

        // --- Применяем данные ---
        // В графике меняем предпочтительные размеры
        signalLineChart.setPreferredSize(new Dimension((int)(x_scale * canvas_w), (int)(y_scale * canvas_h)));
        signalLineChart.revalidate();
    }
    
    // ---
    
    // Интерфейс выводится на текущем языке
    public void languageChanged()
    {
        setTitle(Global.getResourceText(4100));
        toWidthButton.setToolTipText(Global.getResourceText(4101));
        toHeightButton.setToolTipText(Global.getResourceText(4102));
        toSizeButton.setToolTipText(Global.getResourceText(4103));
        reportButton.setToolTipText(Global.getResourceText(4104));
        xScaleLabel.setText(Global.getResourceText(4105));
        yScaleLabel.setText(Global.getResourceText(4106));
        tLabel1.setText(Global.getResourceText(4107));
        tLabel3.setText(Global.getResourceText(4108));
        kLabel1.setText(Global.getResourceText(4109));
        kLabel3.setText(Global.getResourceText(4110));
        signalLineChart.setXLabel(Global.getResourceText(1193));
        editButton.setToolTipText(Global.getResourceText(4111));
    }

    /**
     * Only the durations 1000, 3000, 5000, 10000 and 20000 get marks; any other value still sets
     * the X maximum but leaves the X axis with no marks.
     */
    private void updateXAxis()
    {
        LineChart chart = signalLineChart;

        // Ось времени зависит от длительности сигнала
        int x_max = Data.getMeasureDurationInMcs(item);
        chart.setMaxX(x_max);
        chart.marksX.removeAll();
        // 1000 мкс
        if (x_max == 1000)
        {
            for (int i = 100; i < 1000; i += 100)
            {
                Chart.Mark mark = new Chart.Mark();
                mark.setValue(i);
                mark.setText(Integer.toString(i));
                chart.marksX.add(mark);
            }
            return;
        }
        // 3000 мкс
        if (x_max == 3000)
        {
            for (int i = 500; i < 3000; i += 500)
            {
                Chart.Mark mark = new Chart.Mark();
                mark.setValue(i);
                mark.setText(Integer.toString(i));
                chart.marksX.add(mark);
            }
            return;
        }
        // 5000 мкс
        if (x_max == 5000)
        {
            for (int i = 1000; i < 5000; i += 1000)
            {
                Chart.Mark mark = new Chart.Mark();
                mark.setValue(i);
                mark.setText(Integer.toString(i));
                chart.marksX.add(mark);
            }
            return;
        }
        // 10000 мкс
        if (x_max == 10000)
        {
            for (int i = 2000; i < 10000; i += 2000)
            {
                Chart.Mark mark = new Chart.Mark();
                mark.setValue(i);
                mark.setText(Integer.toString(i));
                chart.marksX.add(mark);
            }
            return;
        }
        // 20000 мкс
        if (x_max == 20000)
        {
            for (int i = 5000; i < 20000; i += 5000)
            {
                Chart.Mark mark = new Chart.Mark();
                mark.setValue(i);
                mark.setText(Integer.toString(i));
                chart.marksX.add(mark);
            }
            return;
        }
    }
    
    // Выводит текущие данные
    public void dataChanged()
    {
        // --- Обнуляем данные ---
        tLabel2.setText("?");
        kLabel2.setText("?");
        signalLine.removeAllPoints();
        markerLine.removeAllPoints();
        signal = null;
        deltaX = 0f;
        kY = 0f;
        measureY = 0f;
        firstLevelK = 0f;
        measureT = 0f;
        
        // --- Получаем данные ---
        if (item != null)
        {
            // Время отсчета
            float x = 0f;
            // Интересующий элемент амплитуды
            if (itemChartIndex >= 0)
            {
                // Список
                Data.XiList xilist = null;
                // Only an RItem carries an amplitude list; any other item type keeps signal null
                // but still shows a marker and a time of 0.
                if (item instanceof Data.RItem)
                {
                    xilist = ((Data.RItem)item).xiList;
                }
                // Элемент
                if ((xilist != null) &&
                    (xilist.getCount() > itemChartIndex))
                {
                    // getCount() > itemChartIndex, together with the >= 0 check, keeps the index
                    // inside the list.
                    Data.XiItem xiitem = xilist.getItem(itemChartIndex);
                    // Сигнал
                    signal = xiitem.getSignal();
                    // Время
                    x = xiitem.t;
                    // Амплитуда
                    measureY = xiitem.x;
                    firstLevelK = xiitem.firstLevelK;
                }
            }
            
            // Время
            measureT = x;
            // Текущая ось отсчета (маркер)
            markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMinY()));
            markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMaxY()));

            // Вывод
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
            tLabel2.setText(nf.format(measureT));
            nf = new DecimalFormat("0.00E0");
            kLabel2.setText(Global.firstLevelKtoStr(firstLevelK));
        }
        
        // Сигнал
        if (signal != null)
        {
            int n = signal.length;

            // A non-null signal here could only come from an XiItem of an RItem, so deltaX and kY
            // are always taken from the same item the samples came from.
            if (item instanceof Data.RItem)
            {
                deltaX = ((Data.RItem)item).signalDeltaX;
                kY = ((Data.RItem)item).signalKY;
            }
            
            for (int i = 0; i < n; i++)
            {
                // Example: deltaX 0.5, kY 0.01 and sample value 3000 at i = 10 give the point
                // (5.0, 30.0).
                signalLine.addPoint(new Point2D.Float(deltaX * i, kY * signal[i]));
            }
        }

        // --- Применяем данные ---
        updateXAxis();
        signalLineChart.repaint();
    }
    
    // <item> - текущий элемент списка,
    // сигнал автоматически принимает значение null
    public void setData(Data.Item item)
    {
        // Passing -1 selects no amplitude element, so dataChanged shows the marker at 0 and no
        // signal.
        setData(item, -1);
    }

    // <item> - текущий элемент списка,
    // <itemChartIndex> - индекс элемента амплитуды
    public void setData(Data.Item item, int itemChartIndex)
    {
        // --- Получаем данные ---
        // Текущий элемент списка
        this.item = item;
        // Текущий индекс
        this.itemChartIndex = itemChartIndex;

        // --- Отображаем данные ---
        dataChanged();
    }
    
    // <enabled> - признак активности элементов редактирования
    // (в частности первого уровня), параметр может быть автоматически
    // изменен
    public void setEditEnabled(boolean enabled)
    {
        if (item == null)
        {
            enabled = false;
        }
        if (signal == null)
        {
            enabled = false;
        }
        editButton.setEnabled(enabled);
    }
    
    // Возвращает абсциссу начала и конца видимой области сигнала,
    // для отчета
    private float[] getRangeX()
    {
        float[] range = new float[2];
        range[0] = 0f;
        range[1] = Data.getMeasureDurationInMcs(item);

        Dimension visibleSize =
            chartScrollPane.getViewport().getExtentSize();
        Point visiblePosition =
            chartScrollPane.getViewport().getViewPosition();
        double x = signalLineChart.getMinX()
            + (signalLineChart.getMaxX() - signalLineChart.getMinX())
            * (visiblePosition.getX() - signalLineChart.getMarginLeft())
            / (signalLineChart.getWidth()
                - signalLineChart.getMarginLeft()
                - signalLineChart.getMarginRight());
        // A view that starts inside the left margin would map below the minimum, so the start is
        // clamped to getMinX.
        if (x < signalLineChart.getMinX())
        {
            x = signalLineChart.getMinX();
        }
        range[0] = (float)x;
        
        x = signalLineChart.getMinX()
            + (signalLineChart.getMaxX() - signalLineChart.getMinX())
            * (  visiblePosition.getX() + visibleSize.getWidth()
               - signalLineChart.getMarginLeft())
            / (signalLineChart.getWidth()
                - signalLineChart.getMarginLeft()
                - signalLineChart.getMarginRight());
        // Likewise the end is clamped to getMaxX when the view reaches into the right margin.
        if (x > signalLineChart.getMaxX())
        {
            x = signalLineChart.getMaxX();
        }
        range[1] = (float)x;
        return range;
    }

    // Пользователь нажал на графике
    private void signalLineChart_mouseClicked(MouseEvent e)
    {
        // Clicks are ignored unless the edit toggle is selected.
        if (!editButton.isSelected())
        {
            return;
        }
        
        // Только левая кнопка
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            // --- Получаем данные ---
            // Положение мыши
            Point mouse_pos = e.getPoint();
            // Кнопка нажата в пределах диаграммы
            LineChart chart = (LineChart)e.getSource();
            
            // x, y, w and h describe the plot area inside the chart's margins, the same area the X
            // value is mapped against below.
            int x = chart.getMarginLeft();
            int w = chart.getWidth() - x - chart.getMarginRight();
            int y = chart.getMarginTop();
            int h = chart.getHeight() - y - chart.getMarginBottom();
            
            // The bounds are half-open, so a click on the right or bottom edge pixel counts as
            // outside and is dropped.
            if ((mouse_pos.x < x) ||
                (mouse_pos.x >= x + w))
            {
                return;
            }
            if ((mouse_pos.y < y) ||
                (mouse_pos.y >= y + h))
            {
                return;
            }

            // Кнопка редактирования сработала
            editButton.setSelected(false);
            
            // Координата на диаграмме
            double firstLevelT = chart.getMinX() +
                (mouse_pos.x - x) * (chart.getMaxX() - chart.getMinX()) / w;

            // -  Сообщаем слушателям

            EventListener[] listeners =
                listenerList.getListeners(FirstLevelEditListener.class);
            // The toggle was released above, so one click makes one edit. The reported time is
            // linear in the click position, e.g. X 0..1000, left margin 50 and plot width 1000 map
            // a click at x 550 to 500.
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
            // Listeners are called in turn with the frame as the event source and an empty command
            // string.
            for (int i = 0; i < listeners.length; i++)
            {
                ((FirstLevelEditListener)listeners[i]).edited(event, firstLevelT);
            }
        }
    }

    /**
     * Listeners are held in the frame's own EventListenerList under the FirstLevelEditListener
     * type.
     */
    public void addFirstLevelEditListener(FirstLevelEditListener listener)
    {
        listenerList.add(FirstLevelEditListener.class, listener);
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeFirstLevelEditListener(FirstLevelEditListener listener)
    {
        listenerList.remove(FirstLevelEditListener.class, listener);
    }
}
