// Stand-in for the event bus library's Subscriber annotation (not served by any registry): marks a
// method of a registered object that receives the events posted with its tag.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {

    /** Tag the method listens for; it must equal the tag given to post. */
    String tag();

    /** Thread the method runs on (the main thread is the only one the app names). */
    ThreadMode mode() default ThreadMode.MAIN;
}
