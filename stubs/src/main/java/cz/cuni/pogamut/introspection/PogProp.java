// Stand-in for the bot platform's annotation PogProp: marks a bot's field as a property shown by the platform.
package cz.cuni.pogamut.introspection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PogProp {
}
