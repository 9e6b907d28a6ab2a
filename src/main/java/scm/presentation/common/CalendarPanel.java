/*
 * Shows one month as an AWT grid of day buttons under a header with a Today button and -/+ buttons
 * for the month and the year, and keeps the shown date in a single Calendar. Every button goes to
 * actionPerformed. It changes the calendar (through adoptMonth for month and year steps), rebuilds
 * the grid with updateDays, then forwards the same event to the listeners registered here.
 * selectedDay is kept apart from the calendar's own day and decides which button is highlighted;
 * getSelectedDay and updateDays both check it against the shown month's length.
 */
package scm.presentation.common;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CalendarPanel extends Panel 
    implements ActionListener
{
        /**
         * The Calendar constructor and setCalendar clone their argument, but getCalendar hands out
         * this instance itself, and changing it from outside does not rebuild the grid.
         */
        private Calendar calendar;
        private Label monthLabel, yearLabel;
        private Panel daysPanel;
        /**
         * Created on the first addActionListener call and null until then, which
         * fireActionPerformed checks before iterating.
         */
        private Vector listeners;
        /**
         * The day button currently painted yellow; a day click restores its background before the
         * highlight moves to the clicked button.
         */
        private Button selectedButton;
        /**
         * Day of month the user picked. After navigation it can exceed the shown month's length,
         * e.g. 31 while February is shown, and it is only limited where it is read.
         */
        private int selectedDay;
        
        /**
         * Column headers start on Sunday, matching the DAY_OF_WEEK - 1 column that updateDays
         * computes.
         */
        private static final String[] dayNames =
        {
            "S", "M", "T", "W", "T", "F", "S"
        };
        
        public CalendarPanel()
        {
            super(new BorderLayout());
            calendar = Calendar.getInstance();
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            // initLayout must run after calendar and selectedDay are set, since the header labels
            // and the day grid read both.
            initLayout();
        }
        
        public CalendarPanel(Calendar initialCal)
        {
            super(new BorderLayout());
            // A null argument falls back to the current date and time.
            calendar = (initialCal != null) ?
               (Calendar)initialCal.clone() :
               Calendar.getInstance();

            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            initLayout();
        }
        
        public CalendarPanel(Date date)
        {
            super(new BorderLayout());
            calendar = Calendar.getInstance();
            
            // A null date keeps the current date and time.
            if (date != null)
                calendar.setTime(date);
            
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            initLayout();
        }
        
        public Calendar getCalendar()
        {
            return calendar;
        }
        
        /**
         * Null is ignored. selectedDay is not changed, so the highlight follows the earlier pick
         * rather than the new calendar's day, unless that pick exceeds the new month's length.
         */
        public void setCalendar(Calendar value)
        {
            if (value == null)
                return;
            
            calendar = (Calendar)value.clone();
            updateDays();
        }
        
        public void setDate(Date date)
        {
            if (date == null)
                return;
            
            // Changes the held calendar in place; like setCalendar, it leaves selectedDay as it
            // is.
            calendar.setTime(date);
            updateDays();
        }
        
        public int getYear()
        {
            return calendar.get(Calendar.YEAR);
        }
        
        public int getSelectedDay()
        {
            // Clamps selectedDay and stores the result: 31 with April shown becomes 30 and stays
            // 30 after moving on to May.
            int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            
            if (selectedDay > monthMaxDays)
                selectedDay = monthMaxDays;
            
            return selectedDay;
        }
        
        public int getMonth()
        {
            return calendar.get(Calendar.MONTH);
        }
        
        public Date getDate()
        {
            return calendar.getTime();
        }
        
        public String getMonthName()
        {
            // UNDECIMBER (12) is the thirteenth month constant Calendar defines; any month value
            // outside 0 to 12 gives "Unknown".
            switch(calendar.get(Calendar.MONTH))
            {
                case Calendar.JANUARY   :   return "January";
                case Calendar.FEBRUARY  :   return "February";
                case Calendar.MARCH     :   return "March";
                case Calendar.APRIL     :   return "April";
                case Calendar.MAY       :   return "May";
                case Calendar.JUNE      :   return "June";
                case Calendar.JULY      :   return "July";
                case Calendar.AUGUST    :   return "August";
                case Calendar.SEPTEMBER :   return "September";
                case Calendar.OCTOBER   :   return "October";
                case Calendar.NOVEMBER  :   return "November";
                case Calendar.DECEMBER  :   return "December";
                case Calendar.UNDECIMBER:   return "Undecimber";
                default                 :   return "Unknown";
            }
        }

        public String toString()
        {
            return calendar.toString();
        }
        
        private void initLayout()
        {
            // The header goes first because createHeaderPanel creates the month and year labels
            // that updateDays writes into, and daysPanel must exist before updateDays fills it.
            add(createHeaderPanel(), BorderLayout.NORTH);
            daysPanel = new Panel(new GridBagLayout());
            updateDays();
            add(daysPanel, BorderLayout.CENTER);
        }
        
        private Panel createHeaderPanel()
        {
            monthLabel = new Label(getMonthName(), Label.CENTER);
            yearLabel = new Label(Integer.toString(calendar.get(
                        Calendar.YEAR)), Label.CENTER);
            GridBagConstraints gridBagCs = new GridBagConstraints();
            Panel navPanel = new Panel(new GridBagLayout());
            Panel panel = new Panel(new GridBagLayout());
            
            Button todayButton = new Button("Today");
            // These action command strings are the ones actionPerformed compares against, so
            // renaming one means renaming its match there.
            todayButton.setActionCommand("go to today");
            todayButton.addActionListener(this);
            
            gridBagCs.anchor = GridBagConstraints.CENTER;
            gridBagCs.insets = new Insets(0, 5, 5, 0);
            // REMAINDER gives the Today button a row of its own above the month and year controls.
            gridBagCs.gridwidth = GridBagConstraints.REMAINDER;
            navPanel.add(todayButton, gridBagCs);
            
            Button previousMonthButton = new Button("-");
            previousMonthButton.setActionCommand("decrease month");
            previousMonthButton.addActionListener(this);
            
            gridBagCs.insets = new Insets(0, 2, 5, 0);
            gridBagCs.gridwidth = 1;
            gridBagCs.anchor = GridBagConstraints.EAST;
            panel.add(previousMonthButton, gridBagCs);
            gridBagCs.anchor = GridBagConstraints.CENTER;
            panel.add(monthLabel, gridBagCs);
            
            Button nextMonthButton = new Button("+");
            nextMonthButton.setActionCommand("increase month");
            nextMonthButton.addActionListener(this);
            
            gridBagCs.anchor = GridBagConstraints.WEST;
            panel.add(nextMonthButton, gridBagCs);
            gridBagCs.anchor = GridBagConstraints.CENTER;
            // weightx 1.0 lets the month group and the year group share extra width; it goes back
            // to 0.0 before the year buttons are added.
            gridBagCs.weightx = 1.0;
            navPanel.add(panel, gridBagCs);
            
            panel = new Panel(new GridBagLayout());
            
            Button previousYearButton = new Button("-");
            previousYearButton.setActionCommand("decrease year");
            previousYearButton.addActionListener(this);
            
            gridBagCs.anchor = GridBagConstraints.EAST;
            gridBagCs.weightx = 0.0;
            panel.add(previousYearButton, gridBagCs);
            gridBagCs.anchor = GridBagConstraints.CENTER;
            panel.add(yearLabel, gridBagCs);
            
            Button nextYearButton = new Button("+");
            nextYearButton.setActionCommand("increase year");
            nextYearButton.addActionListener(this);
            
            gridBagCs.anchor = GridBagConstraints.WEST;
            panel.add(nextYearButton, gridBagCs);
            gridBagCs.anchor = GridBagConstraints.CENTER;
            gridBagCs.weightx = 1.0;
            gridBagCs.gridwidth = GridBagConstraints.REMAINDER;
            navPanel.add(panel, gridBagCs);
            
            return navPanel;
        }
        
        private void updateDays()
        {
            monthLabel.setText(getMonthName());
            yearLabel.setText(Integer.toString(getYear()));
            GridBagConstraints gridBagCs = new GridBagConstraints();
            // The grid is rebuilt from scratch on each call: every header label and day button is
            // removed and created again.
            daysPanel.removeAll();
            
            gridBagCs.fill = GridBagConstraints.BOTH;
            gridBagCs.gridx = 0;
            gridBagCs.gridy = 0;
            gridBagCs.weightx = 1.0;
            gridBagCs.weighty = 1.0;
            
            int day = 0;
            
            // Row 0 holds the seven day-name labels, one per column.
            while (day < dayNames.length)
            {
                daysPanel.add(new Label(dayNames[day], Label.CENTER), 
                              gridBagCs);
                
                day++;
                gridBagCs.gridx++;
            }
            
            gridBagCs.gridx = 0;
            gridBagCs.gridy++;
            
            // tempCal is "now". actualCal starts as an exact copy of it and only its date fields
            // change, so the two compare equal only while actualCal is on today's date, which
            // turns that button red.
            Calendar tempCal = Calendar.getInstance();
            Calendar actualCal = (Calendar)tempCal.clone();
            int actualMonth = calendar.get(Calendar.MONTH);
            int actualYear = calendar.get(Calendar.YEAR);
            int actualDay = calendar.get(Calendar.DAY_OF_MONTH);
            int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Falls back to the calendar's own day when selectedDay does not fit the month: with
            // selectedDay 31 and February (28 days) shown, the calendar's day is highlighted,
            // which adoptMonth has set to 28.
            int dayValue = (selectedDay > monthMaxDays) ? 
               actualDay : selectedDay;
            
            actualCal.set(actualYear, actualMonth, 1);
            // Sunday is 1, so the first day's column is DAY_OF_WEEK - 1; a month starting on a
            // Wednesday (4) begins in column 3.
            gridBagCs.gridx = actualCal.get(Calendar.DAY_OF_WEEK) - 1;
            
            // Steps actualCal one day at a time until it rolls into the next month, so exactly the
            // month's days get buttons.
            while (actualCal.get(Calendar.MONTH) == actualMonth)
            {
                // After Saturday (column 6) a new row starts at column 0.
                if (gridBagCs.gridx > 6)
                {
                    gridBagCs.gridy++;
                    gridBagCs.gridx = 0;
                }
                
                day = actualCal.get(Calendar.DAY_OF_MONTH);
                Button dayButton = new Button(Integer.toString(day));
                // No action command is set, so AWT reports the button's label, the day number, as
                // its command.
                dayButton.addActionListener(this);

                if (actualCal.equals(tempCal))
                    dayButton.setForeground(Color.red);

                if (day == dayValue)
                {
                    selectedButton = dayButton;
                    selectedButton.setBackground(Color.yellow);
                }
                
                daysPanel.add(dayButton, gridBagCs);
                gridBagCs.gridx++;
                actualCal.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // validate lays out the replaced components so the new grid appears.
            validate();
        }
        
        public void actionPerformed(ActionEvent event)
        {
            int actualMonth = calendar.get(Calendar.MONTH);
            int actualYear = calendar.get(Calendar.YEAR);
            Calendar calCopy = new GregorianCalendar();
            // calCopy is pinned to day 1 of the shown month so that month and year arithmetic
            // cannot spill over: from January 31, adding one month gives February 1, not early
            // March.
            calCopy.set(actualYear, actualMonth, 1);
            String actionCommand = event.getActionCommand();
            
            if (actionCommand.equals("increase month"))
            {
                calCopy.add(Calendar.MONTH, 1);
                // adoptMonth moves the calendar to calCopy's month first, so the rebuilt grid
                // shows that month.
                adoptMonth(calCopy);
                updateDays();
            }
            else if (actionCommand.equals("decrease month"))
            {
                calCopy.add(Calendar.MONTH, -1);
                adoptMonth(calCopy);
                updateDays();
            }
            else if (actionCommand.equals("increase year"))
            {
                calCopy.add(Calendar.YEAR, 1);
                adoptMonth(calCopy);
                updateDays();
            }
            else if (actionCommand.equals("decrease year"))
            {
                calCopy.add(Calendar.YEAR, -1);
                adoptMonth(calCopy);
                updateDays();
            }
            else if (actionCommand.equals("go to today"))
            {
                // Today resets both the calendar and selectedDay to the current date.
                calendar = new GregorianCalendar();
                selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
                updateDays();
            }
            else
            {
                // day buttons carry their day number as action command
                selectedDay = Integer.valueOf(
                   event.getActionCommand()).intValue();
                
                // Moves the calendar to the clicked day; month and year stay as they are.
                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                
                if (selectedButton == null)
                {
                    selectedButton = (Button)event.getSource();
                    selectedButton.setBackground(Color.yellow);
                }
                else
                {
                    Button b = (Button)event.getSource();
                    // The old button takes the clicked button's current background, which restores
                    // its unhighlighted colour before the clicked button turns yellow.
                    selectedButton.setBackground(b.getBackground());
                    selectedButton = b;
                    selectedButton.setBackground(Color.yellow);
                }
            }
            
            // Every command, navigation included, reaches the listeners after the state above has
            // changed. The event passed on is the original one, whose source is the inner button
            // and not this panel.
            fireActionPerformed(event);
        }
        
        /**
         * Takes month and year from newCal and keeps the calendar's day, unless that day or
         * selectedDay exceeds the target month's length, in which case the last day is used.
         * Example: day 15 with selectedDay 31, moving to April, gives April 30.
         */
        private void adoptMonth(Calendar newCal)
        {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = newCal.get(Calendar.MONTH);
            int year = newCal.get(Calendar.YEAR);
            int monthMaxDays = newCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            
            if (selectedDay > monthMaxDays || day > monthMaxDays)
                day = monthMaxDays;
                
            calendar.set(year, month, day);
        }
        
        /**
         * Null is ignored. The same listener can be added twice and is then called once per
         * registration.
         */
        public void addActionListener(ActionListener listener) 
        {
            if (listener == null)
                return;
            
            if (listeners == null) 
                listeners = new Vector();
            
            listeners.addElement(listener);
        }
        
        public void removeActionListener(ActionListener listener)
        {
            if ((listeners == null) || (listener == null))
                return;
            
            // Vector.removeElement drops only the first matching registration.
            listeners.removeElement(listener);
        }
        
        private void fireActionPerformed(ActionEvent event)
        {
            if ((listeners == null) || listeners.isEmpty())
                return;
            
            // Listeners are called in registration order.
            Enumeration elements = listeners.elements();
            
            while (elements.hasMoreElements())
                ((ActionListener)elements.nextElement())
               .actionPerformed(event);   
        }
}
