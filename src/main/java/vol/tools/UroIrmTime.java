/*
 * Holds a date and time or a duration as six integer fields, year to second, where -1 marks a
 * field as unset. Set parses text such as "2 h 5 min 3 s", and toString, DateToString and
 * TimeToString print it back with the same labels. Diff subtracts two instants by turning each
 * into a day count with toDay and seconds of day with toSeconde. SetDays and SetTime then turn
 * those counts back into fields. toDay and SetDays must stay inverse to each other for Diff to
 * give the right result.
 */
package vol.tools;

public class UroIrmTime
{
      private static Debug debug = new Debug ( "UroIrmTime ");


      // divers
      public static final int [] month_to_day = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      public static final int year_length = 365;

      /**
       * toDay uses this table and year_length_bis whenever the year is divisible by 4.
       */
      public static final int [] month_to_day_bis = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      public static final int year_length_bis = 366;

      //value representation int
      private int _time[] = { -1, -1, -1, -1,  -1,  -1};	

      /**
       * The order matches _time; the labels serve both as markers for parsing and as suffixes for
       * printing.
       */
      private static String [] _labels = { "year", "month", "day", "h", "min", "s"};
      

      /**
       * Set accepts this string and leaves every field at -1, so IsValid fails and toString prints
       * it back unchanged.
       */
      public static String ANORMAL = "anormal";

      public UroIrmTime(){}
      public UroIrmTime( String temps) { Set( temps);}

      public void SetFullDate( int year, int month, int day, int hour, int minute, int seconde)
      {
	    if ( year < 0 || month < 1 || day < 1 || hour < 0 || minute < 0 || seconde < 0) return ;
	    _time[0] = year;
	    // Values out of range wrap rather than fail: month 14 becomes 2, hour 25 becomes 1.
	    _time[1] = (month-1)%12+1;
	    _time[2] = (day-1)%31+1;
	    _time[3] = hour%24;
	    _time[4] = minute%60;
	    _time[5] = seconde%60;
      }

      // String input, return true if all is ok
      public boolean Set( String time)
      {



	    // Null or empty text returns false before Reset, so the previous value is kept.
	    if ( time == null || time.equals( "")) return false;
	    
	    Reset();

	    if ( time.equals( ANORMAL)) return true;

	    // ***************** decode ********************
	    int index = -1;

	    String time_aux = time;

	    try
		{
		    for( int i = 0; i <_time.length; i++)
			{
			    // Each label is searched only in the text left after the previous match, and the
			    // number before it is parsed; for "3 month 4 s" month is 3 and s is 4.
			    index = time_aux.indexOf( _labels[i]);
			    // A missing label yields 0, not -1, so partial text stays valid and reads as a
			    // duration.
			    if ( index < 0) _time[i] = 0;
			    else 
				{
				    _time[i] = Integer.parseInt( time_aux.substring( 0, index).trim());
				    index += _labels[i].length();
				    if ( index >= time_aux.length()) time_aux = "";
				    else time_aux = time_aux.substring( index);
				}
			}
		}
	    catch( NumberFormatException e)
		{
		    debug.Println( "number format invalid "+ e);
		    return false;
		}
	    // Unparsed trailing text is only logged; the call still succeeds.
	    if ( !time_aux.equals( "")) debug.Println( "Error: string time was not used until the end: "+time_aux);
	    return true;
      }

      public void Reset()
      {
	    for (  int i = 0; i < _time.length; i++) _time[i] = -1;
      }

      public boolean IsValid()
      {
	    boolean valid = true;
	    for ( int i = 0; i < _time.length; i++)
		if ( _time[i] < 0) 
		    {
			valid = false;
			break;
		    }
	 
	    return valid;
      }

      // compare  = 0, less = -1, more = +1
      public int compare( UroIrmTime t)
      {
	    final int less = -1;
	    final int more = 1;
	    final int equal = 0;
	    for ( int i = 0; i < _time.length; i++)
		{
		    // Fields are compared from year down to second, so the first field that differs
		    // decides the order.
		    if ( _time[i] < t._time[i]) return less;
		    else if ( _time[i] > t._time[i]) return more;
		}
	    return equal;
      }
	
      // suppose that t1 and t2 are correct 
      public static UroIrmTime Diff( UroIrmTime t1, UroIrmTime t2)
      {
	    
	    UroIrmTime t = new UroIrmTime();
	    
	    if ( t1 == null || t2 == null) 
		{
		    debug.Println( "Diff: Warning: null pointer given");
		    return t;
		}

	    // find the upper;
	    UroIrmTime upper = t1;
	    UroIrmTime lower = t2;
	    if( t1.compare( t2) < 0)
		{
		    upper = t2;
		    lower = t1;
		}
	    
	    // ****************** days *******************
	    // use toDay, toSeconds
	    int days = upper.toDay() - lower.toDay();
	    
	    int secs = upper.toSeconde() - lower.toSeconde();
	    
	    // The upper instant may have an earlier time of day, for example 10 s against 20 s; then
	    // one day is borrowed, giving secs 86390 and one day fewer.
	    if ( secs < 0)
		{
		    days--;
		    secs += 24*3600; // borrow one day
		}

	    debug.Assert( ( secs >= 0 && days >= 0), "error in Diff: days: "+days+" sec: "+secs);

	    // toDay returns -1 while any field is negative, so the hour, minute and second fields must
	    // be zeroed before SetDays searches.
	    for ( int i = 0; i < t._time.length; i++) t._time[i] = 0;
	    
	    // put in time
	    t.SetDays( days);
	    // SetDays encodes day 0 as month 1, day 1; decrementing both turns them into counts of
	    // elapsed months and days.
	    t._time[1]--;
	    t._time[2]--;
	    t.SetTime( secs);

	    return t;
      }

      public String toString()
      {
	    if ( !IsValid()) return ANORMAL;
	    String text="";
	    boolean print = false;
	    int count = 0;
	    
	    // Leading zero fields are skipped, but once one field prints, all later fields print.
	    for (  count = 0; count < _time.length - 1; count++) // seconde always printed
		{
		    if ( print || _time[count] != 0)
			{
			    text +=  String.valueOf ( _time[count])+" "+_labels[count]+" ";
			    print = true;
			}
		}
	    text +=  String.valueOf ( _time[count])+" "+_labels[count];
	    
	    return text;
      }

      public String DateToString()
      {
	    if ( !IsValid()) return ANORMAL;
	    String text="";
	    int count = 0;
	    
	    for (  count = 0; count < 3; count++) // year, month, day
		text +=  String.valueOf ( _time[count])+" "+_labels[count]+" ";
	    return text;
      }

      public String TimeToString()
      {
	    if ( !IsValid()) return ANORMAL;
	    String text="";
	    boolean print = false;
	    int count = 0;
	    
	    for (  count = 3; count < _time.length - 1; count++) // seconde always printed
		{
		    if ( print || _time[count] != 0)
			{
			    text +=  String.valueOf ( _time[count])+" "+_labels[count]+" ";
			    print = true;
			}
		}
	    text +=  String.valueOf ( _time[count])+" "+_labels[count];
	    
	    return text;
      }

      public int toSeconde()
      {
	    if ( !IsValid()) return -1;
	    
	    int hour_sec = 3600* _time[3];
	    int min_sec = 60* _time[4];
	    return hour_sec + min_sec + _time[5];

      }

      public void SetTime(  int secs)
      {
	    // For example, 3725 s gives 1 h, 2 min, 5 s.
	    int hour = secs/3600;
	    int min = (secs - hour*3600)/60;
	    int sec = secs - hour*3600 - min*60;
	    _time[3] = hour;
	    _time[4] = min;
	    _time[5] = sec;

      }

      public int toDay()
      {
	    // is valid ?
	    if ( !IsValid()) return -1;
	    
	    //******* year bis ? *************
	    int [] month_scale = month_to_day;
	    // Leap years are those divisible by 4; in such a year the count drops by one and the leap
	    // month table is used.
	    int years_bis = _time[0]/4; // correct bis year
	    if ( _time[0]%4 == 0) 
		{
		    month_scale = month_to_day_bis;
		    years_bis--; // in bis year....
		}

	    //year day
	    int year_day = years_bis*year_length_bis + (_time[0]-years_bis)*year_length;
	    
	    //month day
	    int month_day = 0;
	    for( int i = 0; i < _time[1] - 1; i++) month_day += month_scale[i];
	    
	    return year_day + month_day  + _time[2];
      }

      public void SetDays( int days)
      {
	    if ( days < 0) return;
	    // Year 0, January 1 gives toDay 0, because year_day is -1 and the day adds 1.
	    _time[0] = 0;
	    _time[1] = 1;
	    _time[2] = 1;

	    // set years
	    while ( toDay() < days) _time[0]++;
	    if (  toDay() == days) return;
	    _time[0]--; // too far

	    // set month day
	    while ( toDay() < days) _time[1]++;
	    if (  toDay() == days) return;
	    _time[1]--; // too far

	    //set by day
	    int days_left = days - toDay(); 
	    _time[2] = days_left+1;
	    
      }
      
      public void Print()
      {
	    String text = "";
	    
	
	    for (  int count = 0; count < _time.length; count ++)
		text +=  String.valueOf ( _time[count])+" "+_labels[count]+" ";
	   
	    debug.Println( "Print "+text);
      }

      // static 
      public static void Test()
      {
	    UroIrmTime t = new UroIrmTime();
	    UroIrmTime t1 = new UroIrmTime();
	    
	    t.SetFullDate(1978, 12, 23, 0,0,0);
	    t1.SetFullDate( 2004, 3, 2, 0, 0, 0);

	    Diff( t, t1).Print();
	    
      }

}
