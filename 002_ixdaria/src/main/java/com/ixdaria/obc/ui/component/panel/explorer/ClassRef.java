/*
 * Resolves classes by name for this package, turning a missing class into a NoClassDefFoundError
 * that carries the ClassNotFoundException as its cause.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

/** Looks up classes by name, rethrowing lookup failures unchecked. */
class ClassRef
{
   static Class cachedClass;
   static Class loadClass (String className) 
   {
     try {
       try {
         return Class.forName (className);
       } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().
                                       initCause(e);
       }
     } catch (Throwable __t) {   throw __sneakyThrow__(__t); }
   }
   /**
    * The unchecked cast to T lets any Throwable escape without being declared by the caller.
    */
   static private <T extends Throwable> RuntimeException __sneakyThrow__(Throwable __throwable) throws T { throw (T) __throwable; }
}
