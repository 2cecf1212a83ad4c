/*
 * Draws the schedule held in AppointmentSchedule's static state onto a canvas: a shaded title
 * block, then for each day a shaded block with the date line and its entries, with a month header
 * block wherever the month number changes. Every write helper draws at a baseline y and returns
 * the next baseline, so onDraw's layout is the running sum of those returns. The constructor
 * computes desHeight once from the schedule counts, so AppointmentSchedule must be filled before
 * the view is built, and onMeasure reports that height unless the parent fixes it.
 */
package de.selvitia.fnrtermine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.ImageView;

@SuppressLint("DrawAllocation")
public class ScheduleView extends ImageView {
	//
	// CONSTANTS
	public static final int INDENT = 30; 
	public static final float LINE_STROKE = 2;
	/**
	 * Compared with a day's second entry to shade holidays like weekends.
	 */
	private static final String HOLIDAY = "Ferien";
	private static final String PUBLIC_HOLIDAY = "Feiertag";
	//
	// VARIABLES
	private static Paint titlePaint = new Paint();
	/**
	 * The paints are static, so all instances share them; onDraw sets their sizes again on every
	 * pass, and writeTextBoldCenter switches this paint to bold only while it draws.
	 */
	private static Paint lineAndTextPaint = new Paint();
	private static Paint fillPaint = new Paint();
	private static Paint monthNamePaint = new Paint();
	private float textSizeScheduleDayDP;
	private float textSizeMonthNameDP;
	private float textSizeTitleDP;
	private RectF firstRect;
	private RectF scheduleDayRect;
	private RectF monthTitleRect;
	private int desHeight;
	private Boolean mIsTeacher;

	public ScheduleView(Context parContext, float parTextSizeScheduleDayDP, float parTextSizeMonthNameDP, float parTextSizeTitleDP, Boolean parIsTeacher) {
		super(parContext);
		this.textSizeScheduleDayDP = parTextSizeScheduleDayDP;
		this.textSizeMonthNameDP = parTextSizeMonthNameDP;
		this.textSizeTitleDP = parTextSizeTitleDP;
		firstRect = new RectF();
		scheduleDayRect = new RectF();
		monthTitleRect = new RectF();
		
		// Estimated height: the title plus five day rows for the header, one day row per day and
		// per display line, and three month-name heights per month. With title 40, day 20, month
		// 30, 10 days, 25 lines and 6 months: 40+100+700+540 = 1380.
		desHeight = Math.round(textSizeTitleDP + 
						textSizeScheduleDayDP * 5 +
				 ( AppointmentSchedule.getNrOfScheduleDays() + AppointmentSchedule.getNrOfItems4Display()) * textSizeScheduleDayDP +
				 MainActivity.getNoOfMonthsUntilEndOfAug() * 3 * textSizeMonthNameDP);
		mIsTeacher = parIsTeacher;
	}
	//
	// Hilfsfunktionen: Schreibe einen Text
	private float writeText(Canvas parCanvas, float parY, String parText, Boolean parLastRow) {
		// Zeichne erste Zeile als ersten Eintrag
		if (parText != null && !parText.equals(MainActivity.DATELESS_DAY) )
			parCanvas.drawText(parText, INDENT, parY, lineAndTextPaint); 
		// Nächste Zeile: Abstand halbieren, wenn letzte Zeile eines Tages
		return parLastRow ? parY + textSizeScheduleDayDP/2f : parY + textSizeScheduleDayDP;			
	}
	//
	// Hilfsfunktionen: Schreibe einen fettgedruckten, zentrierten Text
	private float writeTextBoldCenter(Canvas parCanvas, float parY, String parText, Boolean parLastRow) {
		float lxStart; 
		lineAndTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Zeichne erste Zeile als ersten Eintrag, zentriert
		if ( parText != null ) {
			float lMessageLen =  lineAndTextPaint.measureText(parText, 0, parText.length());
			// Centers the text, e.g. a width of 1080 and text of 400 give x = 340; text wider than
			// the canvas is clamped to start at 0.
			lxStart = (parCanvas.getWidth() - lMessageLen) / 2f;
			if ( lxStart < 0 ) lxStart = 0;
			parCanvas.drawText(parText, lxStart, parY, lineAndTextPaint); 
		}
		lineAndTextPaint.setTypeface(Typeface.DEFAULT);
		// Nächste Zeile: Abstand halbieren, wenn letzte Zeile eines Tages
		return parLastRow ? parY + textSizeScheduleDayDP/2f : parY + textSizeScheduleDayDP;			
	}
	//
	// Hilfsfunktionen: Schreibe einen Monatsnamen
	private float writeMonthName(Canvas parCanvas, float parY, String parText) {
		// Zeichne erste Zeile als ersten Eintrag
		if (parText != null)
			parCanvas.drawText(parText, INDENT, parY, monthNamePaint); 
		return parY + textSizeMonthNameDP;
	}


	//
	// Hilfsfunktionen: Schreibe einenTitel
	private float writeTitleCentered(Canvas parCanvas, float parY, String parText) {
		float lxStart; 
		// Zeichne erste Zeile als ersten Eintrag, zentriert
		if ( parText != null ) {
			float lMessageLen =  titlePaint.measureText(parText, 0, parText.length());
			lxStart = (parCanvas.getWidth() - lMessageLen) / 2f;
			if ( lxStart < 0 ) lxStart = 0;
			parCanvas.drawText(parText, lxStart, parY, titlePaint); 
		}
		return parY + textSizeTitleDP;			
	}
	
	//
	// Hilfsfunktionen: Zeichnet eine horizontale Linie
	private void writeLine(Canvas parCanvas, float parY) {
		parCanvas.drawLine(0, parY, this.getWidth(), parY, lineAndTextPaint);
	}
	//
	// Hilfsfunktionen: Zeichnet eine vertikale Linie links
	private void writeVerticalLineLeft(Canvas parCanvas, float parY) {
		// Inset by half the stroke width so the whole line lies inside the view; with a stroke of
		// 2 the line sits at x = 1.
		float lxStart = lineAndTextPaint.getStrokeWidth()/2f;
		parCanvas.drawLine(lxStart, 0, lxStart, parY, lineAndTextPaint);
	}
	//
	// Hilfsfunktionen: Zeichnet eine vertikale Linie rechts
	private void writeVerticalLineRight(Canvas parCanvas, float parY) {
		float lxStart = this.getWidth() - lineAndTextPaint.getStrokeWidth()/2f;
		parCanvas.drawLine(lxStart, 0, lxStart, parY, lineAndTextPaint);
	}


	//
	//=Methoden Base Class=============================================================
	//
	@Override
	protected void onDraw(Canvas parCanvas) {
		super.onDraw(parCanvas);
		float lyStart, lNrOfRows;
		int color;
		int lNoOfMonthPrevDate = 0;
		
		// Werte setzen
		titlePaint.setTextSize(textSizeTitleDP);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		lineAndTextPaint.setTextSize(textSizeScheduleDayDP);
		lineAndTextPaint.setStrokeWidth(LINE_STROKE);
		monthNamePaint.setTextSize(textSizeMonthNameDP);
		monthNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
		fillPaint.setStyle(Paint.Style.FILL);
		
		// Zeichnen des ersten Rechtecks
		lyStart = 0;
		
		// Nothing is drawn until at least one non-empty entry has been added, because the item
		// count only grows for non-empty strings and wraps.
		if (AppointmentSchedule.getNrOfItems4Display() > 0 ) {

			// Zeichnen des ersten Rechtecks
			firstRect.set(0, lyStart, getWidth(), lyStart + textSizeTitleDP + 5 * textSizeScheduleDayDP);
			color = getResources().getColor(R.color.lightRed);
			fillPaint.setColor(color);
			parCanvas.drawRect(firstRect, fillPaint);

			// Text zeichnen
			lyStart += textSizeScheduleDayDP * 3/2f;
	
			lyStart = writeTitleCentered(parCanvas, lyStart, "Städtische Fridtjof-Nansen Realschule"); 
			if (mIsTeacher) lyStart = writeTextBoldCenter(parCanvas, lyStart, "Lehrertermine", false);
			else lyStart = writeTextBoldCenter(parCanvas, lyStart, "Allgemeine Termine", false);
			lyStart = writeText(parCanvas, lyStart, "Terminplan vom: " + MainActivity.getModified(), false);
			if ( MainActivity.isScheduleUptoDate() ) 
				lyStart = writeText(parCanvas, lyStart, "Terminplan ist aktuell", true);
			else  
				lyStart = writeText(parCanvas, lyStart, "Die Aktualität konnte nicht überprüft werden", true);
			// Together with the half step from the last header row, this gives the title block its
			// full height before the first day.
			lyStart += textSizeScheduleDayDP/2f; // letzter Eintrag bei Tageswechsel
	
			// Jetzt wird über alle Tage iteriert
			for ( int i=0; i < AppointmentSchedule.getNrOfScheduleDays(); i++ ) {
				String[] lScheduleDay = AppointmentSchedule.getScheduleDay(i);
				if ( lScheduleDay == null ) continue;
				// Monat?
				int lNoOfMonthCurrDate = MainActivity.getNoOfMonth(lScheduleDay[0]);
				// Days must come in date order. A header appears whenever the month number changes,
				// and starting at 0 gives the first day a header.
				if ( lNoOfMonthCurrDate != lNoOfMonthPrevDate ) {
					// Neuer Monat
					monthTitleRect.set(0, lyStart, getWidth(), lyStart + textSizeMonthNameDP * 3);
					// The month block is three month-name heights tall, which matches the advance
					// below: 1.5 before the name, 1 from writeMonthName and 0.5 after.
					color = getResources().getColor(R.color.lightYellow);
					fillPaint.setColor(color);
					parCanvas.drawRect(monthTitleRect, fillPaint);
					writeLine(parCanvas, lyStart);
					
					lyStart += textSizeMonthNameDP * 3/2f;					
					// The month number is passed minus one, so month 9 asks for name index 8; the
					// year comes from the same date string.
					lyStart = writeMonthName(parCanvas, lyStart, MainActivity.getNameOfMonth(lNoOfMonthCurrDate-1) + " " + MainActivity.getYear(lScheduleDay[0]));
					lyStart += textSizeMonthNameDP / 2f;
				}
				lNoOfMonthPrevDate = lNoOfMonthCurrDate;
				
				// ScheduleDay könnte aus mehreren Zeilen bestehen
				// Hintergrundfarbe SchedDay/MonthName...
				lNrOfRows = lScheduleDay.length;
				// The day block is (rows + 1) day heights, matching the advance: 1.5 before the
				// date line, 1 for it, 1 per middle entry and 0.5 for the last. Three entries give
				// 1.5 + 1 + 1 + 0.5 = 4 rows.
				scheduleDayRect.set(0, lyStart, getWidth(), lyStart + ( lNrOfRows + 1 ) * textSizeScheduleDayDP);
				String lDayOfWeek = MainActivity.getNameOfDayOfWeek(lScheduleDay[0]);
				color = getResources().getColor(R.color.gray91);
				if ( MainActivity.isWeekend(MainActivity.getDayOfWeek(lScheduleDay[0]))) {
					color = Color.LTGRAY;
				} else if ( lScheduleDay[1].equals(HOLIDAY ) || lScheduleDay[1].equals(PUBLIC_HOLIDAY)) {
					color = Color.LTGRAY;
				}
				fillPaint.setColor(color);
				parCanvas.drawRect(scheduleDayRect, fillPaint);
				
				writeLine(parCanvas, lyStart);
				lyStart += textSizeScheduleDayDP * (3/2f);
				// Schreibe Kopfzeile mit dem Datum
				lyStart = writeText(parCanvas, lyStart, lDayOfWeek + " " + lScheduleDay[0], false);
				
				// Index 0 is the date already written in the header, and the last entry gets the
				// shorter half step, so the loop covers only the entries in between.
				for ( int j=1; j < lScheduleDay.length - 1; j++ )  
					lyStart = writeText(parCanvas, lyStart, lScheduleDay[j], false);
				lyStart = writeText(parCanvas, lyStart, lScheduleDay[lScheduleDay.length-1], true);
			}
			// Linien zeichnen
			writeLine(parCanvas, lyStart);
			writeVerticalLineLeft(parCanvas, lyStart);
			writeVerticalLineRight(parCanvas, lyStart);
		} // if (AppointmentSchedule.getNrOfItems4Display() > 0 ) 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightToBeSet;

		// EXACTLY keeps the parent's height, AT_MOST caps the estimate at the parent's limit, and
		// UNSPECIFIED uses the estimate; the width is always the parent's size.
		if ( heightMode == MeasureSpec.EXACTLY) {
			heightToBeSet = heightSize;
		} else if ( heightMode == MeasureSpec.AT_MOST) {
			heightToBeSet = Math.min(desHeight, heightSize);
		} else {
			heightToBeSet = desHeight;
		}
		setMeasuredDimension(widthSize, heightToBeSet);
	}

}
