/*
 * Uses reflection to describe one object or class as text for debugging. The field dumps and
 * getter runs take an object and read its runtime class's own declared fields or public
 * no-argument get methods. They render each value as a plain line or an HTML table row, with null
 * shown as "null", Dates formatted and other values via toString. The template and hierarchy
 * methods work from the Class kept in _c, which setClass sets and both field dumps overwrite, so
 * one of these must run first. Several failures in the template path end the process through
 * System.exit.
 */
package com.netflix.sysutil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedList;

/**
 * A class for inspecting an object or class and reporting information about it.
 * Note, the methods in this class may report information provided in header
 * files not intended to be publicly disseminated.  This class is intended
 * for use by service developers for debugging purposes only.
 *
 */
public class ClassInfo
{
   /**
    * Matches method names of "get" followed by one or more word characters: "getName" and "getter"
    * match, but a bare "get" or "isReady" does not. Both accessor runners use it.
    */
   private static final String ACCESSOR_NAME_REGEX = "^get\\w+$";   
   /**
    * Class under inspection, shared by the template and hierarchy methods. setClass replaces it,
    * and so does each field-dump call, so those calls change what a later getClassTemplate
    * describes.
    */
   private Class _c;

   /**
    * Lists only fields declared by the object's own runtime class, not inherited ones, one "
    * name: value" line each under a Class header. Field.get is called without setAccessible. A
    * field this class may not read, such as a private one on another class, is reported as "Unable
    * to access the object" instead of failing the call.
    */
   public String getObjectFieldData( Object o )
   {
      ArgCheck.nullArgCheck("getObjectFieldData", "o", o);
      StringBuffer sb = new StringBuffer();
      _c = o.getClass();
      sb.append("Class: " + _c.getName() + "\n");
      Field[] f = _c.getDeclaredFields();
      for(int i = 0; i < f.length; i++)
      {
         String v;
         try
         {
            // Static fields are read too; Field.get ignores the object argument for them.
            Object fo = f[i].get(o);
            if(fo == null)
            {
               v = "null";
            }
            else if(fo instanceof String)
            {
               v = (String)fo;
            }
            else if(fo instanceof Date)
            {
               v = DateFormatter.format((Date)fo);
            }
            else
            {
               v = fo.toString();
            }
         }
         catch(IllegalAccessException e)
         {
            v = "Unable to access the object";
         }
         sb.append("   " + f[i].getName() + ": " + v + "\n");
      }
      
      return sb.toString();
   }
   
   /**
    * Uses the same field walk and value rules as the plain-text dump, emitted as a borderless
    * table with one row per field holding the name, ":=" and the value. No class header row is
    * written.
    */
   public String getHTMLObjectFieldData(Object o)
   {
      ArgCheck.nullArgCheck("getHTMLObjectFieldData", "o", o);
      StringBuffer sb = new StringBuffer();
      _c = o.getClass();
      Field[] f = _c.getDeclaredFields();
      sb.append("<table border=\"0\">\n");
      for(int i = 0; i < f.length; i++)
      {
         String v;
         try
         {
            Object fo = f[i].get(o);
            if(fo == null)
            {
               v = "null";
            }
            else if(fo instanceof String)
            {
               v = (String)fo;
            }
            else if(fo instanceof Date)
            {
               v = DateFormatter.format((Date)fo);
            }
            else
            {
               v = fo.toString();
            }
         }
         catch(IllegalAccessException e)
         {
            v = "Unable to access the object";
         }
         sb.append("   <tr>\n")
           .append("      <td align=\"right\" valign=\"top\"><b>")
           .append(f[i].getName())
           .append("</b></td>\n")
           .append("      <td align=\"center\" valign=\"top\"> := </td>\n")
           .append("      <td align=\"left\" valign=\"top\">")
           .append(v)
           .append("</td>\n")
           .append("   </tr>\n");
      }

      sb.append("</table>");
      return sb.toString();
   }
   
   /**
    * Runs every public, zero-argument method declared by the object's runtime class whose name
    * matches the getter pattern, and lists "name: result" under a Class header. Inherited getters
    * are not seen because getDeclaredMethods is used. A SecurityException returns an error string
    * instead of a partial listing, and _c is left unchanged.
    */
   public String runAccessors( Object o )
   {
      ArgCheck.nullArgCheck("runAccessors", "o", o);
      StringBuffer sb = new StringBuffer();
      
      Class c = o.getClass();
      sb.append("Class: " + c.getName() + "\n");
      
      Method[] m;
      try
      {
         m = c.getDeclaredMethods();
      }
      catch( SecurityException e )
      {
         return "ERROR: SecurityException thrown trying to access methods";
      }
      
      for( int i = 0; i < m.length; ++i )
      {
         if( Modifier.isPublic( m[i].getModifiers() ) )
         {
            // The zero-parameter check is what makes invoke(o) with no arguments valid below.
            if( m[i].getParameterTypes().length <= 0 )
            {
               String methodName = m[i].getName();
               if( methodName.matches( ACCESSOR_NAME_REGEX) )
               {
                  Object ret = null;
                  String v;
                  try
                  {
                     ret = m[i].invoke( o );
                     if(ret == null)
                     {
                        v = "null";
                     }
                     else if(ret instanceof String)
                     {
                        v = (String)ret;
                     }
                     else if(ret instanceof Date)
                     {
                        v = DateFormatter.format((Date)ret);
                     }
                     else
                     {
                        v = ret.toString();
                     }
                  }
                  catch( IllegalAccessException e )
                  {
                     v = "do not have access rights to this method";
                  }
                  catch( IllegalArgumentException e )
                  {
                     v = "illegal argument (shouldn't get this)";
                  }
                  catch( InvocationTargetException e )
                  {
                     // The getter itself threw. invoke wraps that exception, and only this message
                     // is kept.
                     v = "method completed abruptly";
                  }
                  sb.append( methodName + ": " + v + "\n" );
               }
            }
         }
      }
      return sb.toString();
   }

   /**
    * HTML twin of runAccessors, with the same filters and messages. Each matching getter becomes a
    * table row, and the error for a SecurityException is returned in bold instead of a table.
    */
   public String runAccessorsHTML( Object o )
   {
      ArgCheck.nullArgCheck("runAccessors", "o", o);
      StringBuffer sb = new StringBuffer();
      
      Class c = o.getClass();
      
      Method[] m;
      try
      {
         m = c.getDeclaredMethods();
      }
      catch( SecurityException e )
      {
         return "<b>ERROR: SecurityException thrown trying to access methods</b>";
      }
      
      sb.append("<table border=\"0\">\n");
   
      for( int i = 0; i < m.length; ++i )
      {
         if( Modifier.isPublic( m[i].getModifiers() ) )
         {
            if( m[i].getParameterTypes().length <= 0 )
            {
               String methodName = m[i].getName();
               if( methodName.matches( ACCESSOR_NAME_REGEX ) )
               {
                  Object ret = null;

                  String v;
                  try
                  {
                     ret = m[i].invoke( o );
                     if(ret == null)
                     {
                        v = "null";
                     }
                     else if(ret instanceof String)
                     {
                        v = (String)ret;
                     }
                     else if(ret instanceof Date)
                     {
                        v = DateFormatter.format((Date)ret);
                     }
                     else
                     {
                        v = ret.toString();
                     }
                  }
                  catch( IllegalAccessException e )
                  {
                     v = "do not mave access rights to this method";
                  }
                  catch( IllegalArgumentException e )
                  {
                     v = "illegal argument (shouldn't get this)";
                  }
                  catch( InvocationTargetException e )
                  {
                     v = "method completed abruptly";
                  }

                  sb.append("   <tr>\n")
                    .append("      <td align=\"right\" valign=\"top\"><b>")
                    .append( methodName )
                    .append("</b></td>\n")
                    .append("      <td align=\"center\" valign=\"top\"> := </td>\n")
                    .append("      <td align=\"left\" valign=\"top\">")
                    .append(v)
                    .append("</td>\n")
                    .append("   </tr>\n");
               }
            }  
         }
      }
      sb.append("</table>\n");
      return sb.toString();
   }   

   /**
    * Loads the named class through Class.forName, which also runs its static initialisers, and
    * makes it the subject of the template and hierarchy methods.
    */
   public void setClass( String className )
   {
      try
      {
         _c = Class.forName( className );
      }
      catch( ClassNotFoundException e )
      {
         // A missing class is reported to the caller as an IllegalArgumentException.
         System.err.println("ERROR: Class " + className + " not found!");
         throw new IllegalArgumentException("Class " + className + " not found", e);
      }
   }

   public Class getClassObject()
   {
      return _c;
   }
   
   /**
    * Walks superclass links from _c upward and adds each name to the front, so the root comes
    * first: for java.util.ArrayList the list is Object, AbstractCollection, AbstractList,
    * ArrayList. An interface or primitive has no superclass, giving a one-item list. A null _c
    * ends the process.
    */
   public LinkedList getHierarchy()
   {
      LinkedList hierarchyList = new LinkedList();
      Class lc = _c;
      if(lc == null)
      {
         System.err.println("ERROR: null class in getHierarchy()");
         System.exit(0);
      }

      do
      {
         hierarchyList.addFirst( trimPackage( lc.getName() ) );
         lc = lc.getSuperclass();
      }while( lc != null );
      
      return hierarchyList;
   }
   
   /**
    * Builds a source-like outline of _c in a fixed order: declaration, public fields, public
    * constructors, then public declared methods. Each section starts on its own line inside the
    * braces.
    */
   public String getClassTemplate()
   {
      StringBuffer s = new StringBuffer();
      s.append( getClassDeclaration() );
      s.append(" {\n");
      s.append( getPublicDataMembers() );
      s.append( getConstructors() );
      s.append( getMethods() );
      s.append("}\n");
      return s.toString();
   }
      
   /**
    * Interfaces carry the interface and abstract modifier bits, so processModifiers already writes
    * "abstract interface " for them, and "class " is added only for other types.
    */
   private String getClassDeclaration()
   {
      StringBuffer s = new StringBuffer();
      s.append( processModifiers( _c.getModifiers() ) );
      if( !_c.isInterface() )
         s.append( "class " );
      s.append( trimPackage( _c.getName() ) );
      s.append( getExtendsString() );
      s.append( getIFString() );
      return s.toString();
   }
   
   private String getIFString()
   {
      StringBuffer s = new StringBuffer();
      
      Class[] interfaces = _c.getInterfaces();
      // The early return when there are no interfaces also keeps the code below from indexing
      // element 0 of an empty array.
      if( interfaces.length > 0 )
         s.append(" implements ");
      else return s.toString();
      
      int i;
      // All but the last name get a trailing ", ", and the last is appended after the loop:
      // interfaces A and B give " implements A, B".
      for( i = 0; i < interfaces.length - 1; i++ )
      {
         s.append( trimPackage( interfaces[i].getName() ) + ", " );
      }
      s.append(trimPackage(interfaces[i].getName()));
         
      return s.toString();
   }
   
   private String getExtendsString()
   {
      StringBuffer s = new StringBuffer();
      
      // Omits the clause when the superclass is Object, whose own superclass is null, or when
      // there is none. ArrayList gives " extends AbstractList", and a direct Object subclass gives
      // nothing.
      if( _c.getSuperclass() != null && _c.getSuperclass().getSuperclass() != null)
      {
         s.append(" extends " + trimPackage(_c.getSuperclass().getName()));   
      }
      return s.toString();
   }
   
   private String getPublicDataMembers()
   {
      StringBuffer s = new StringBuffer();
      // getFields returns public fields, including inherited ones, unlike the declared-only
      // lookups elsewhere in this class.
      Field[] fields = _c.getFields();
      
      if( fields.length > 0 )
         s.append("\n// Data members\n\n");
      else return s.toString();
       
      for( int i = 0; i < fields.length; ++i )
      {
         s.append("\t" +
                   processModifiers( fields[i].getModifiers() ) );
         
         s.append( trimPackage( fields[i].getType().getName() ) + " " );
         s.append( fields[i].getName() + ";\n" );
      }
      
      return s.toString();
   }

   private String getConstructors()
   {
      StringBuffer s = new StringBuffer();
      
      Constructor[] cons = null;
      try
      {
         // getConstructors returns only public constructors. Each is printed with its
         // package-trimmed class name and parameter types, and a SecurityException ends the
         // process.
         cons = _c.getConstructors();
      }
      catch(SecurityException e )
      {
         System.err.println("ERROR: SecurityException thrown trying to access constructors");
         System.exit(0);
      }
      
      if( cons.length > 0 )
         s.append("\n// Constructors\n\n");
      else return s.toString();

      for( int i = 0; i < cons.length; ++i  )
      {
         Class[] params = null;
         
         if( Modifier.isPublic(cons[i].getModifiers() ) )
         {
            s.append("\tpublic " );
            s.append( trimPackage( cons[i].getName() ) + "(" );
            params = cons[i].getParameterTypes();
            if(params != null && params.length > 0)
            {
               int j;
               for( j = 0; j < params.length - 1; j++ )
               {
                   s.append( trimPackage( processType( params[ j ] ) ) + ", " );  
               }
               s.append( trimPackage( processType(params [ j ] )));
            }
            s.append(");\n");
         }
      }
      
      return s.toString();   
   }

   private String getMethods()
   {
      StringBuffer s = new StringBuffer();
      
      Method[] m = null;
      try
      {
         m = _c.getDeclaredMethods();
      }
      catch( SecurityException e )
      {
         System.err.println("ERROR: SecurityException thrown trying to access methods");
         System.exit(0);
      }
      // The Methods header is written even when no public method is declared, unlike the field and
      // constructor sections.
      s.append("\n// Methods\n\n");
   
      for( int i = 0; i < m.length; ++i )
      {
         Class[] params = null;
         Class[] except = null;
         if( Modifier.isPublic (m[i].getModifiers() ) )
         {
            s.append("\t" + processModifiers( m[i].getModifiers() ));
            s.append(trimPackage(processType(m[i].getReturnType())) + " ");
            s.append( m[i].getName() + "(" );
            
            params = m[i].getParameterTypes();
            if(params != null && params.length > 0)
            {
               int j;
               for( j = 0; j < params.length - 1; j++ )
               {
                   s.append(trimPackage(processType(params[ j ])) + ", " );  
               }
               s.append(trimPackage(processType(params [ j ] )));
            }
            s.append(")");
            
            // Lists the types from the method's throws clause, joined with the same comma rule as
            // the parameters.
            except = m[i].getExceptionTypes();
            if(except != null && except.length > 0)
            {
               s.append(   " throws " );
               int j;
               for( j = 0; j < except.length - 1; j++ )
               {
                  s.append( trimPackage(except[j].getName()) + ", " );   
               }
               s.append(trimPackage(except[j].getName()));
            }
            s.append(";\n");
            
         }
      }
      return s.toString();
   }
   
   /**
    * Keeps the text after the last dot: "java.util.Date" gives "Date". A name with no dot, such as
    * "int", has lastIndexOf -1 and comes back whole, and a nested "a.Outer$Inner" keeps
    * "Outer$Inner".
    */
   private String trimPackage( String s )
   {
      return s.substring(s.lastIndexOf(".") + 1);
   }

   private String processType( Class cl )
   {
      StringBuffer s = new StringBuffer();
      
      // A null class ends the process instead of throwing.
      if(cl == null)
      {
         System.err.println("ERROR: null Class reference passed to processType");
         System.exit(0);
      }
      
      if( cl.isArray() )
      {
         // The innermost element type is appended by name, then one "[]" per dimension. String[]
         // gives "java.lang.String[]", which trimPackage turns into "String[]". int[] has the name
         // "[I", with one bracket, giving "int[]".
         Class base = cl;
         while( base.isArray() )
            base = base.getComponentType();
         s.append(base.getName());
         int i = 0;
         // A JVM array name starts with one '[' per dimension, so the last bracket's index plus
         // one is the dimension count: "[[I" gives 1 + 1 = 2 and so "int[][]".
         for( i = 0; i < cl.getName().lastIndexOf('[') + 1; ++i )
         {
            s.append("[]");
         }
      }
      else
      {
         s.append(cl.getName());
      } 
      
      return s.toString();
   }
   
   /**
    * Writes a word with a trailing space for each bit set, in this fixed order rather than bit
    * order. A public static final field reads "public static final ", and callers append the type
    * directly.
    */
   private String processModifiers( int modifiers )
   {
      StringBuffer s = new StringBuffer();
      
      if( Modifier.isPublic(modifiers) )            /* 0x0001 */
         s.append("public ");
      if( Modifier.isPrivate(modifiers) )           /* 0x0002 */
         s.append("private ");
      if( Modifier.isProtected(modifiers) )         /* 0x0004 */
         s.append("protected ");
      if( Modifier.isAbstract(modifiers) )          /* 0x0400 */
         s.append("abstract ");
      if( Modifier.isStatic(modifiers))             /* 0x0008 */
         s.append("static ");
      if( Modifier.isFinal(modifiers) )             /* 0x0010 */
         s.append("final ");
      if( Modifier.isTransient( modifiers) )        /* 0x0080 */
         s.append("transient ");
      if( Modifier.isVolatile(modifiers) )          /* 0x0040 */
         s.append("volatile ");
      if( Modifier.isNative(modifiers) )            /* 0x0100 */
         s.append("native ");
      if( Modifier.isSynchronized(modifiers) )      /* 0x0020 */
         s.append("synchronized ");     
      if( Modifier.isInterface(modifiers) )         /* 0x0200 */
         s.append("interface ");
      if( Modifier.isStrict(modifiers) )            /* 0x0800 */
         s.append("strictfp ");
      
      return s.toString();
   }

   public static void main( String[] args )
   {
   }
}
