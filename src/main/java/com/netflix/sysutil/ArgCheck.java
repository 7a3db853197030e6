package com.netflix.sysutil;

import java.util.regex.Matcher;

/**
 * Utility class to verify method arguments.
 */
public class ArgCheck
{
   /**
    * Placeholder tokens spliced into NULL_ARG_MESSAGE and later swapped for the real names. They
    * must not occur earlier in the template, since replaceFirst swaps only the first match.
    */
   private static final String METHOD_PATTERN = "mmmethod";
   private static final String ARG_PATTERN = "aaarg";
   /**
    * Example: method "save" and argument "id" give: In method save the argument "id" is null
    */
   private static final String NULL_ARG_MESSAGE = "In method " +
      METHOD_PATTERN + " the argument \"" + ARG_PATTERN + "\" is null";
   
   /**
    * Hide the default constructor.
    */
   private ArgCheck()
   {
   }
   
   /**
    * Throws an IllegalArguementException if the specified argument is null.
    * 
    * @param method The fully qualified method name
    * @param arg The argument name
    * @param argVal The actual value of the argument
    */
   public static void nullArgCheck( String method, String arg, Object argVal )
   {
      // Only null is rejected. Empty strings, empty collections and zero pass.
      if ( argVal == null )
      {
         String message = NULL_ARG_MESSAGE;
         // replaceFirst reads its first argument as a regex and its second as a replacement
         // string. The names are quoted so that a '$' or '\' in them is copied as text.
         message = message.replaceFirst( METHOD_PATTERN, Matcher.quoteReplacement( method ) );
         message = message.replaceFirst( ARG_PATTERN, Matcher.quoteReplacement( arg ) );
         // Callers get IllegalArgumentException, not NullPointerException, as the documented
         // contract.
         throw new IllegalArgumentException( message );
      }
   }
   
    /**
    * Throws an IllegalArguementException if the specified arguments are null.
    * 
    * @param method The fully qualified method name
    * @param arg1 The first argument name
    * @param argVal1 The actual value of the first argument
    * @param arg2 The second argument name
    * @param argVal2 The actual value of the second argument
    */
   public static void nullArgCheck( String method, String arg1, Object argVal1, String arg2, Object argVal2 )
   {
      // Checked left to right. The first null argument ends the call, so only its name appears in
      // the message.
      nullArgCheck( method, arg1, argVal1 );
      nullArgCheck( method, arg2, argVal2 );
   }

   /**
    * Throws an IllegalArguementException if the specified arguments are null.
    * 
    * @param method The fully qualified method name
    * @param arg1 The first argument name
    * @param argVal1 The actual value of the first argument
    * @param arg2 The second argument name
    * @param argVal2 The actual value of the second argument
    * @param arg3 The third argument name
    * @param argVal3 The actual value of the third argument
    */
   public static void nullArgCheck( String method, String arg1, Object argVal1, String arg2, Object argVal2,
                                    String arg3, Object argVal3 )
   {
      // Same first-null-wins order as the two-argument form.
      nullArgCheck( method, arg1, argVal1 );
      nullArgCheck( method, arg2, argVal2 );
      nullArgCheck( method, arg3, argVal3 );
   }
                                
    /**
    * Throws an IllegalArguementException if the specified arguments are null.
    * 
    * @param method The fully qualified method name
    * @param arg1 The first argument name
    * @param argVal1 The actual value of the first argument
    * @param arg2 The second argument name
    * @param argVal2 The actual value of the second argument
    * @param arg3 The third argument name
    * @param argVal3 The actual value of the third argument
    * @param arg4 The forth argument name
    * @param argVal4 The actual value of the forth argument
    */
   public static void nullArgCheck( String method, String arg1, Object argVal1, String arg2, Object argVal2,
                                    String arg3, Object argVal3, String arg4, Object argVal4 )
   {
      // Arguments after the first null one are never checked.
      nullArgCheck( method, arg1, argVal1 );
      nullArgCheck( method, arg2, argVal2 );
      nullArgCheck( method, arg3, argVal3 );
      nullArgCheck( method, arg4, argVal4 );
   }
   
   /**
    * Throws an IllegalArguementException if the specified arguments are null.
    * 
    * @param method The fully qualified method name
    * @param arg1 The first argument name
    * @param argVal1 The actual value of the first argument
    * @param arg2 The second argument name
    * @param argVal2 The actual value of the second argument
    * @param arg3 The third argument name
    * @param argVal3 The actual value of the third argument
    * @param arg4 The forth argument name
    * @param argVal4 The actual value of the forth argument
    * @param arg5 The fifth argument name
    * @param argVal5 The actual value of the fifth argument
    */
   public static void nullArgCheck( String method, String arg1, Object argVal1, String arg2, Object argVal2,
                                    String arg3, Object argVal3, String arg4, Object argVal4,
                                    String arg5, Object argVal5 )
   {
      // Delegates pair by pair in parameter order, like the shorter overloads.
      nullArgCheck( method, arg1, argVal1 );
      nullArgCheck( method, arg2, argVal2 );
      nullArgCheck( method, arg3, argVal3 );
      nullArgCheck( method, arg4, argVal4 );
      nullArgCheck( method, arg5, argVal5 );
   }
   
   /**
    * Throws an IllegalArguementException if the specified arguments are null.
    * 
    * @param method The fully qualified method name
    * @param arg1 The first argument name
    * @param argVal1 The actual value of the first argument
    * @param arg2 The second argument name
    * @param argVal2 The actual value of the second argument
    * @param arg3 The third argument name
    * @param argVal3 The actual value of the third argument
    * @param arg4 The forth argument name
    * @param argVal4 The actual value of the forth argument
    * @param arg5 The fifth argument name
    * @param argVal5 The actual value of the fifth argument
    * @param arg6 The sixth argument name
    * @param argVal6 The actual value of the sixth argument
    */
   public static void nullArgCheck( String method, String arg1, Object argVal1, String arg2, Object argVal2,
                                    String arg3, Object argVal3, String arg4, Object argVal4,
                                    String arg5, Object argVal5, String arg6, Object argVal6 )
   {
      // The message always names the earliest null argument in parameter order.
      nullArgCheck( method, arg1, argVal1 );
      nullArgCheck( method, arg2, argVal2 );
      nullArgCheck( method, arg3, argVal3 );
      nullArgCheck( method, arg4, argVal4 );
      nullArgCheck( method, arg5, argVal5 );
      nullArgCheck( method, arg6, argVal6 );
   }
}
