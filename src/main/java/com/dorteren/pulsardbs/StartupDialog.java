/*
 * Modal, fixed-size startup chooser with three mutually exclusive actions and a checkbox to stop
 * showing the dialog. OK stores 0, 1 or 2 for the selected radio button in choice and hides the
 * dialog, while Cancel and the window's close button hide it and leave choice at -1. Each of these
 * exits writes the checkbox state to Global.startupDialogEnabled and calls Global.save. Because
 * the dialog is modal, the caller's setVisible(true) blocks until one of these exits, after which
 * getChoice gives the result.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class StartupDialog
    extends JDialog
{
    // --- Свойства ---
    // Диалог
    private JPanel mainPanel = new JPanel();
    private JPanel choicePanel0 = new JPanel();
    private JPanel choicePanel01 = new JPanel();
    private TitledBorder choicePanel01TitledBorder =
        BorderFactory.createTitledBorder("");
    private JRadioButton openExistingRadioButton = new JRadioButton();
    private JRadioButton openLastRadioButton = new JRadioButton();
    private JRadioButton createNewRadioButton = new JRadioButton();
    private JCheckBox startupDisabledCheckBox = new JCheckBox();
    private JPanel buttonsPanel0 = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    // Данные
    private int choice = -1;

    // --- Конструктор ---
    public StartupDialog(Frame parent)
    {
        super(parent);
        
        // Настраивает свойства окна
        setModal(true);
        setResizable(false);
        // Настраиваем контейнер
        setContentPane(mainPanel);
        // Наполняем главную панель
        createMainPanel();

        // --- Дополнительнительно оформляет элементы,
        //     не обрабатываемые конструктором ---
        // Кнопка по умолчанию
        getRootPane().setDefaultButton(okButton);
        // Preselecting the first option means OK always finds a selected button, so it never
        // leaves choice at -1.
        openExistingRadioButton.setSelected(true);
        // Применяем язык
        useLanguage();
        
        // --- Вспомогательные события ---
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                startupDialog_windowClosing(e);
            }
        });

        
        // Автоматическая оптимизация размеров
        pack();
        // Рассчитывает размер и положение
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring needs the final size, so it runs after pack; a 400 by 200 dialog on a 1920 by
        // 1080 screen is placed at (760, 440).
        setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
            (int)(screenSize.getHeight() - getHeight()) / 2);
    }
    
    // --- Обработчики событий ---
    private void startupDialog_windowClosing(WindowEvent e)
    {
        // Closing from the title bar saves the checkbox state just as OK and Cancel do.
        saveState();
    }

    // --- Работа с компонентами ---
    private void createMainPanel()
    {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(choicePanel0, BorderLayout.CENTER);
        panel.add(buttonsPanel0, BorderLayout.EAST);

        createChoicePanel0();
        createButtonsPanel0();
    }

    private void createChoicePanel0()
    {
        JPanel panel = choicePanel0;
        
        // Интерфейс
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setLayout(new BorderLayout());
        panel.add(choicePanel01, BorderLayout.CENTER);
        panel.add(startupDisabledCheckBox, BorderLayout.SOUTH);
        
        createChoicePanel01();
    }

    private void createChoicePanel01()
    {
        JPanel panel = choicePanel01;
        
        // Интерфейс
        panel.setBorder(BorderFactory.createCompoundBorder(choicePanel01TitledBorder,
            new EmptyBorder(8, 16, 8, 16)));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(openExistingRadioButton);
        panel.add(openLastRadioButton);
        panel.add(createNewRadioButton);
        // Связываем кнопки в группу
        ButtonGroup group = new ButtonGroup();
        // The group makes the three radio buttons mutually exclusive, which
        // okButton_actionPerformed relies on.
        group.add(openExistingRadioButton);
        group.add(openLastRadioButton);
        group.add(createNewRadioButton);
    }

    private void createButtonsPanel0()
    {
        JPanel panel = buttonsPanel0;
        
        // Интерфейс
        BzBorder bevelBorder = new BzBorder();
        bevelBorder.setOuterBevelType(2);
        panel.setBorder(BorderFactory.createCompoundBorder(bevelBorder,
            new EmptyBorder(8, 8, 8, 8)));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(okButton);
        panel.add(Box.createVerticalStrut(8));
        panel.add(cancelButton);
        // The glue takes the spare height, keeping both buttons at the top of the panel.
        panel.add(Box.createGlue());
        createButton(okButton);
        createButton(cancelButton);
        
    }
    
    private void createButton(JButton button)
    {
        Dimension size = button.getMaximumSize();
        // Removing the width cap lets the vertical BoxLayout stretch OK and Cancel to the panel's
        // width, so both buttons end up equally wide.
        size.width = Integer.MAX_VALUE;
        button.setMaximumSize(size);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                button_actionPerformed(e);
            }
        });
    }
    
    // --- Обработчики событий компонентов ---
    private void button_actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == okButton)
        {
            okButton_actionPerformed(e);
        }
        if (source == cancelButton)
        {
            cancelButton_actionPerformed(e);
        }
    }
    
    private void okButton_actionPerformed(ActionEvent e)
    {
        // The checks are independent, but the button group allows only one selected option, so
        // choice receives exactly one of 0, 1 or 2.
        if (openExistingRadioButton.isSelected())
        {
            choice = 0;
        }
        if (openLastRadioButton.isSelected())
        {
            choice = 1;
        }
        if (createNewRadioButton.isSelected())
        {
            choice = 2;
        }
        // State is saved before hiding, since hiding a modal dialog returns control to the caller.
        saveState();
        setVisible(false);
    }
    
    private void cancelButton_actionPerformed(ActionEvent e)
    {
        saveState();
        setVisible(false);
    }
    
    // ---
    
    // Интерфейс выводится на текущем языке
    private void useLanguage()
    {
        setTitle(Global.getResourceText(2200));
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
        startupDisabledCheckBox.setText(Global.getResourceText(2204));
        openExistingRadioButton.setText(Global.getResourceText(2201));
        openLastRadioButton.setText(Global.getResourceText(2202));
        createNewRadioButton.setText(Global.getResourceText(2203));
    }
    
    /**
     * The selection is not changed here; since the first option is preselected, the disabled
     * option is not the one selected when the dialog opens.
     */
    public void disableOpenLastRadioButton()
    {
        openLastRadioButton.setEnabled(false);
    }
    
    // Возвращает выбор пользователя
    // (0 - открыть существующий,
    //  1 - открыть последний,
    //  2 - создать новый,
    //  -1 - ничего не выбрал)
    public int getChoice()
    {
        // Meaningful only after the modal dialog has been hidden; before that it is -1.
        return choice;
    }

    // Сохраняет данные в глобальной области
    private void saveState()
    {
        // The checkbox is inverted: ticking it sets Global.startupDialogEnabled to false, and the
        // value is written out at once by Global.save.
        Global.startupDialogEnabled =
            !startupDisabledCheckBox.isSelected();
        Global.save();
    }
}
