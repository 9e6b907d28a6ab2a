package scm.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

// ---------------------------------------------------------------------------
//  File:        CommandLinePwd.java
//  Description: Provides platform independent support for hidden password entry
//               via the command line
//  Language:    JAVA
// ---------------------------------------------------------------------------
public class CommandLinePwd extends Thread {

   // --------------------------------------------------
   //                 instance variables
   // --------------------------------------------------
   private final int     sleepMillis = 25;
   private volatile boolean inputDone = false;
   private boolean       promptShown = false;
   /**
    * This is set once from the SCM_CMDL_DEBUG system property, and any value enables it; it is
    * never reset to false.
    */
   private static boolean debugEnabled = false;
   private static Object lock = new Object();
   
   // --------------------------------------------------
   //                    methods
   // --------------------------------------------------

   public static String readPassword () {

      // check for debug enabled (needs to be done here
      // as this is the first time invoked)
      if ( System.getProperty ( "SCM_CMDL_DEBUG" ) != null )
         debugEnabled = true;


      /*  ******************** **********************
          Java 1.6 or later code (uses reflection so
          that pre 1.6 compilers will still work)
          ******************** ********************** */

      try {

         // attempt to get the console object
         Object console = System.class.getMethod ( "console",
                                                   new Class [] {  } ).invoke ( null, null );

         // look up Console.readPassword
         Method readPasswordMethod =
                  Class.forName ( "java.io.Console").getMethod ( "readPassword", 
                                                                 new Class [] {  } );

         // if console did work, invoke readPassword
         if ( console != null && readPasswordMethod != null ) {

            if ( debugEnabled )
               System.err.println ( "Calling 1.6 readPassword" );

            // print prompt
            System.out.print ( "Password: " ); System.out.flush();

            // Console.readPassword returns null at end of input, and new String then throws, so
            // the catch below falls back to the pre-1.6 reader.
            char[] password = (char[]) readPasswordMethod.invoke ( console, null );

            return new String ( password );

         } else // console == null, use old way
            return readPasswordPre16();

      } catch ( Exception e ) {

         // couldn't set things, use old way
         if ( debugEnabled )
            e.printStackTrace();

         // Any failure here, including a runtime without System.console, falls back to the
         // thread-based reader.
         return readPasswordPre16();

      }

   } // readPassword

   public static String readPasswordPre16 () {

      if ( debugEnabled )
         System.err.println ( "Using pre 1.6 password reader" );

      String thePWD = "";
      CommandLinePwd hidePwd = new CommandLinePwd ();
      // The hiding thread starts before the prompt is printed but blocks on lock until promptShown
      // is set, so its asterisks never overwrite the prompt.
      hidePwd.start ();

      /*  ******************** **********************
          Pre Java 1.6 code (only used if attempt
          to use Java 1.6 password reader fails)
          ******************** ********************** */

      BufferedReader readPwd = new BufferedReader(new InputStreamReader(System.in));

      try {
         System.out.print("Password: ");
         System.out.flush();
         // The flag is set and notify is sent under the same lock the thread checks it under. This
         // way the thread either sees the flag or is already waiting, whichever runs first.
         synchronized ( lock ) {
            hidePwd.promptShown = true;
            lock.notify ();
         }
         thePWD = readPwd.readLine();
         // The masking loop stops within about one sleep period (25 ms) after this.
         hidePwd.inputDone = true;
      } catch (Exception e) {}

      // readLine returns null at end of input, which becomes an empty password; otherwise
      // surrounding whitespace is trimmed.
      if ( thePWD != null ) {
        return thePWD.trim();
      } else {
        return "";
      }

   } // readPasswordPre16

   public void run () {

      if ( debugEnabled )
         System.err.println ( "Hiding thread starting" );

      synchronized ( lock ) {

         if ( !promptShown ) { // wait to be notified we can start
         
            try {
               lock.wait ();
            } catch ( InterruptedException ignore ) {}

         }

      }
      if ( debugEnabled )
         System.err.println ( "Hiding thread starting main loop" );

      while ( true ) {

         if ( inputDone ) {

            break;

         } else {
         
            if ( debugEnabled )
               System.err.print ( "." );

            // overwrite the last typed character with an asterisk
            System.out.print ( "\b" + "*" ); System.out.flush();

         }

         try {

            Thread.sleep ( sleepMillis );

         } catch (java.lang.InterruptedException e) {

            // Interruption ends masking even if input is not finished.
            break;

         }

      }

      if ( debugEnabled )
         System.err.println ( "Hiding thread complete" );

   } // run

   public static void main ( String [] args ) {

      String pwd = CommandLinePwd.readPassword();
      System.out.println ( "Password read={" + pwd + "}" );

   } // main

} // class
