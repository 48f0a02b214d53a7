package me.pm2.infiniteshops.utils.nbtapi.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows the getMethod to specify the NBT tag it wants
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NBTTarget {
    
    /**
     * <p>Type of target the field is pointing at</p>
     * <p>
     * On the case of using {@link Type#AUTOMATIC}, if a method is named isX/getX, the target would be the member named either isX or x. If a method is named setX,
     * the target would be the object named x
     * </p>
     */
    public static enum Type {
        /**
         * With AUTOMATIC, the target and its kind come from the method name, so renaming the
         * annotated method changes which member is read or written.
         */
        AUTOMATIC,
        /**
         * The name of the tag of the member of the object
         */
        GET,
        /**
         * The name of the tag of the object
         */
        SET,
        /**
         * Whether or not the object has the tag and that it is not undefined.
         * <p>Only works on the isX method.</p>
         */
        HAS
    }

    /**
     * @return The name of the tag
     */
    String value();

    /**
     * 
     * @return The type of tag the name represents
     * @see Type
     */
    Type type() default Type.AUTOMATIC;

}
