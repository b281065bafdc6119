package SolroRen.DB.DBHelper.Model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumnAttribute {

	// column read into the field, the field name when empty
	String columnName() default "";

	// the field is an object filled from the same row
	boolean isEntity() default false;
}
