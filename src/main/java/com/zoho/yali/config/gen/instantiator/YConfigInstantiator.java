/*
 * Builds an instance of a generated config class from a Typesafe Config tree by reflection.
 * getInstance starts at the root object, and handleObject obtains the class's static builder(),
 * matches each config key to a camel-case field and its builder setter, then calls build().
 * handleValue chooses how to turn each value into the field's declared type: JSON wrappers, maps,
 * pojo maps, lists, enums, scalars, oneOf types, supplier values or nested objects, recursing
 * through handleObject, handleList, handleMap and handlePojoMap. A static "customized" method on
 * the parent builder converts the raw value for its key, and it is only looked up when a builder
 * is at hand, so values inside lists, maps, oneOf and supplier originals are never converted this
 * way.
 */
package com.zoho.yali.config.gen.instantiator;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.zoho.yali.config.base.YCJSONArray;
import com.zoho.yali.config.base.YCJSONObject;
import com.zoho.yali.config.base.YCMap;
import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.config.gen.utils.YConfigGeneralUtils;
import com.zoho.yali.config.internal.OneOfDataType;
import com.zoho.yali.config.internal.OneOfMeta;
import com.zoho.yali.config.internal.SupplierDataType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YConfigInstantiator {

    /**
     * Only FINE-level path traces and one severe message go through this logger.
     */
    Logger log = Logger.getLogger(YConfigInstantiator.class.getName());

    /**
     * Source tree to read; a null value makes getInstance produce the null-instance fallback
     * instead of walking anything.
     */
    final Config config;
    /**
     * Target type whose builder receives the root object's keys, and whose simple name is used
     * only in log output.
     */
    final Class<?> rootClass;

    public YConfigInstantiator(Config config, Class<?> rootClass) {
        this.config = config;
        this.rootClass = rootClass;
    }

    /**
     * Builds the root object, or falls back to the class's static getNullInstance when nothing was
     * built and the class is a YaliConfig. Reflective failures come back wrapped in
     * RuntimeException.
     */
    public Object getInstance() {
        try {
            // The root path is the empty string, so child paths start directly with their key.
            Object instance = config == null ? null : handleObject("", config.root(), rootClass.getSimpleName(), rootClass);
            if (instance == null && rootClass != null && YaliConfig.class.isAssignableFrom(rootClass)) {
                return rootClass.getDeclaredMethod("getNullInstance").invoke(null);
            }
            return instance;

        }catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e){
            throw new RuntimeException(e);
        }

    }

    Object handleObject (String pathFromRoot, ConfigObject conf, String currentObjectName, Class<?> currentClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // The class must declare a static no-argument builder(); a missing one throws
        // NoSuchMethodException to the caller.
        Method builderMethod = currentClass.getDeclaredMethod("builder");
        Object builder = builderMethod.invoke(null);

        Class<?> builderClass = builder.getClass();

        // This prefix is joined with each child key to form the nested path used in logs and error
        // messages.
        String pathFromRootWithDot = YConfigGeneralUtils.addDotIfNotNull(pathFromRoot);

        log.log(Level.FINE, "\nentered object: {0}", currentObjectName);

        // Keys are processed in the config object's own iteration order, and any missing field or
        // setter aborts the whole build through a RuntimeException.
        conf.forEach((key, value) -> {
            Class<?> typeClass;
            try {
                String keyCC = YConfigGeneralUtils.toCamelCase(key);
                // getDeclaredField sees only fields declared on currentClass itself, so a key that
                // matches only an inherited field fails here.
                Type genericType = currentClass.getDeclaredField(keyCC).getGenericType();
                typeClass = currentClass.getDeclaredField(keyCC).getType();
                // The setter is looked up by the field's raw type, so the builder method's
                // parameter must be exactly that class.
                Method propertySetter = builderClass.getDeclaredMethod(keyCC, typeClass);

                // handleValue returns null when it has already pushed a supplier value into the
                // builder itself, and the null check then keeps the setter from being called a
                // second time.
                Object configInstance = handleValue(pathFromRootWithDot, key, value, genericType, typeClass, builder);
                if (configInstance != null) {
                    propertySetter.invoke(builder, configInstance);
                }
            } catch (NoSuchFieldException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });

        try {
            // build() runs only after every key has been set; any exception it throws is logged
            // with the object name and rethrown wrapped.
            Method buildMethod = builderClass.getDeclaredMethod("build");
            return buildMethod.invoke(builder);
        }catch (Exception e) {
            log.log(Level.FINE, "problem in instantiation of: {0}", currentObjectName);
            throw new RuntimeException(e);
        }
    }



    /**
     * The branch order matters: conversion first, then JSON wrappers, maps, YCMap, Object, plain
     * supplier values, and finally lists, scalars, oneOf and nested objects. A null
     * parentBuilderInstance means the value sits inside a list, map, oneOf or supplier original.
     */
    Object handleValue(String pathFromRootWithDot, String key, ConfigValue value, Type genericType, Class<?> typeClass, Object parentBuilderInstance) {
        log.log(Level.FINE, "visiting key: {0}", key);

        try {
            Optional<Method> valueConverter = Optional.empty();
            if(parentBuilderInstance != null) {
                String CONVERSION_GETTER_PREFIX = "customized";
                // The converter is a method named "customized" followed by the Pascal-case key; it
                // is invoked with a null target, so it has to be static.
                valueConverter = Arrays.stream(parentBuilderInstance.getClass().getDeclaredMethods()).filter(method -> method.getName()
                            .equals(CONVERSION_GETTER_PREFIX+YConfigGeneralUtils.toPascalCase(key))).findFirst();
            }//else don't do conversion if value is inside oneOf, $ref or map/list

            boolean conversionEnabled = valueConverter.isPresent();
                // Map fields pass the converter on to handleMap to convert each entry, and
                // supplier fields apply it to the original value in their own branch, so only
                // other fields are converted directly here.
                if(conversionEnabled && !Map.class.isAssignableFrom(typeClass) && !SupplierDataType.class.isAssignableFrom(typeClass)
                        && !(value instanceof ConfigObject && ((ConfigObject) value).containsKey("_supplier"))) {
                    return valueConverter.get().invoke(null, value.unwrapped());
                    // map and supplier values apply the conversion in their own branches
                }else if (YCJSONArray.class.isAssignableFrom(typeClass)) {
                    // The JSON wrappers are built from the concise rendering of the value, so
                    // nested structure is kept as text rather than mapped to classes.
                    return new YCJSONArray(value.render(ConfigRenderOptions.concise()));

                }else if (YCJSONObject.class.isAssignableFrom(typeClass)) {
                    return new YCJSONObject(value.render(ConfigRenderOptions.concise()));

                } else if (Map.class.isAssignableFrom(typeClass)) {
                    log.log(Level.FINE, "{0}{1} is map", new Object[]{pathFromRootWithDot, key});
                    return handleMap(pathFromRootWithDot + key, (ConfigObject) value, genericType, conversionEnabled ? valueConverter.get() : null);

                } else if (YCMap.class.isAssignableFrom(typeClass)) {
                    return handlePojoMap(pathFromRootWithDot + key, (ConfigObject) value, genericType);

                } else if (typeClass.equals(Object.class)) {
                    // An Object field receives the unwrapped value as-is: a Map, List, String,
                    // Number, Boolean or null.
                    return value.unwrapped();

                } else if (SupplierDataType.class.isAssignableFrom(typeClass) && !(value instanceof ConfigObject && ((ConfigObject) value).containsKey("_supplier"))) {
                    // genericType must be parameterized here; the first type argument is the type
                    // the value really has.
                    Type originalValueType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                    Object originalValueInstance;

                    if(value != null && conversionEnabled) {
                        // apply the configured conversion to the plain value
                        originalValueInstance = valueConverter.get().invoke(null, value.unwrapped());
                    } else {
                        // typeClass is replaced by T's raw class so the recursive call below
                        // dispatches on T, with no builder so no conversion or supplier setting
                        // happens inside.
                        typeClass = originalValueType instanceof Class? (Class<?>) originalValueType : (Class<?>) ((ParameterizedType) originalValueType).getRawType();
                        originalValueInstance = value != null ? handleValue(pathFromRootWithDot, key, value, originalValueType, typeClass, null) : null;
                    }

                    if(parentBuilderInstance != null) {
                        if (originalValueType instanceof Class) {
                            // The builder's overload taking T alone is used, and the method then
                            // ends with null so handleObject skips its own setter.
                            parentBuilderInstance.getClass().getDeclaredMethod(YConfigGeneralUtils.toCamelCase(key), (Class<?>) originalValueType).invoke(parentBuilderInstance, originalValueInstance);
                        } else { //array/map
                            parentBuilderInstance.getClass().getDeclaredMethod(YConfigGeneralUtils.toCamelCase(key), (Class<?>) ((ParameterizedType) originalValueType).getRawType()).invoke(parentBuilderInstance, originalValueInstance);
                        }
                    }else {
                        // Without a parent builder there is no setter to call, so a plain supplier
                        // value cannot be stored.
                        throw new UnsupportedOperationException("List and map inside $ref and oneOf cannot have supplier");
                    }

                }else {
                    if (!(value instanceof ConfigObject)) {
                        if (value instanceof ConfigList) {
                            // handle List
                            log.log(Level.FINE, "{0}{1} is list", new Object[]{pathFromRootWithDot, key});
                            // Lists pass their declared generic type so each element can be
                            // resolved against the element type.
                            return handleList(pathFromRootWithDot + key, (ConfigList) value, genericType);

                        } else {
                            if (typeClass.isEnum()) {
                                log.log(Level.FINE, "{0}{1} is primitive", new Object[]{pathFromRootWithDot, key});
                                // The enum constant is looked up by the exact string form of the
                                // value; a name that matches no constant throws and ends up
                                // wrapped in RuntimeException.
                                return typeClass.getMethod("valueOf", String.class).invoke(null, value.unwrapped().toString());
                            } else {
                                log.log(Level.FINE, "{0}{1} is primitive", new Object[]{pathFromRootWithDot, key});
                                // Any other scalar goes to handlePrimitive, which only adjusts
                                // oneOf and Double targets.
                                return handlePrimitive(value, typeClass);
                            }
                        }

                    } else {
                        log.log(Level.FINE, "{0}{1} is object", new Object[]{pathFromRootWithDot, key});


                        if (OneOfDataType.class.isAssignableFrom(typeClass)) {

                            // Each oneOf type carries a static ONE_OF_METADATA list pairing
                            // candidate class names with the keys each one declares.
                            List<OneOfMeta> metaData = (List<OneOfMeta>) typeClass.getDeclaredField("ONE_OF_METADATA").get(null);

                            // The candidate sharing the most keys with this object is built; if no
                            // candidate shares any key the class name is null and Class.forName
                            // throws.
                            Object oneOfInstance = handleObject(pathFromRootWithDot + key, (ConfigObject) value, key,
                                    Class.forName(findMaxMatchingClass(((ConfigObject) value).keySet(), metaData)));
                            // The built candidate is wrapped through the oneOf type's constructor
                            // taking Object.
                            return typeClass.getConstructor(Object.class).newInstance(oneOfInstance);

                        } else if (!((ConfigObject) value).containsKey("_supplier")) {
                            return handleObject(pathFromRootWithDot + key, (ConfigObject) value, key, typeClass);

                        } else {
                            // The object form reads three entries: originalvalue holds the data,
                            // params the handler arguments, and handler the handler name.
                            Type originalValueType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                            ConfigValue originalValue = ((ConfigObject) value).get("originalvalue");
                            Object originalValueInstance;

                            // As the existing note says, a converter wins over nested handling,
                            // and here it applies to originalvalue rather than the wrapper object.
                            if(originalValue != null && conversionEnabled) {
                                // Conversion should always take priority over nested
                                originalValueInstance = valueConverter.get().invoke(null, originalValue.unwrapped());
                            } else {
                                typeClass = originalValueType instanceof Class? (Class<?>) originalValueType : (Class<?>) ((ParameterizedType) originalValueType).getRawType();
                                // An absent originalvalue leaves the original as null rather than
                                // failing.
                                originalValueInstance = originalValue != null ? handleValue(pathFromRootWithDot, key, originalValue, originalValueType, typeClass, null) : null;
                            }

                            if(parentBuilderInstance != null) {
                                if (originalValueType instanceof Class) {
                                    // The builder's overload taking T plus a Map receives the
                                    // converted or nested original together with the unwrapped
                                    // params, and nothing is returned so handleObject skips its
                                    // setter.
                                    parentBuilderInstance.getClass().getDeclaredMethod(YConfigGeneralUtils.toCamelCase(key), (Class<?>) originalValueType, Map.class).invoke(parentBuilderInstance, originalValueInstance, ((ConfigObject) value).get("params").unwrapped());
                                } else { //array/map
                                    parentBuilderInstance.getClass().getDeclaredMethod(YConfigGeneralUtils.toCamelCase(key), (Class<?>) ((ParameterizedType) originalValueType).getRawType(), Map.class).invoke(parentBuilderInstance, originalValueInstance, ((ConfigObject) value).get("params").unwrapped());
                                }
                            }else {
                                //for handling case when supplier term is used inside list and map
                                return new SupplierDataType(originalValueInstance,
                                        (String) ((ConfigObject) value).get("handler").unwrapped(),
                                        (Map) ((ConfigObject) value).get("params").unwrapped());
                            }
                        }

                    }

                }

        } catch (Exception e) {
            // Every failure is wrapped again at each nesting level, so the root cause sits at the
            // bottom of a chain of RuntimeExceptions.
            log.severe("error in finding type of field");
            throw new RuntimeException(e);
        }

        // Reached only after a supplier value was set on the parent builder.
        return null;
    }


    /**
     * oneOf scalars are wrapped through their Object constructor. A Double target holding an
     * Integer is widened, so 5 becomes 5.0, and every other value is returned unwrapped without
     * further conversion.
     */
    Object handlePrimitive (ConfigValue value, Class<?> type) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (OneOfDataType.class.isAssignableFrom(type)) {
            return type.getConstructor(Object.class).newInstance(value.unwrapped());
        } if(type.equals(Double.class) && value.unwrapped().getClass().equals(Integer.class)) {
            // a double value without '.' is parsed as Integer
            return (double)(Integer) value.unwrapped();
        } else {
            return value.unwrapped();
        }
    }



    /**
     * Requires a parameterized List type; each element is resolved with no parent builder and
     * logged under a path ending in "[i]".
     */
    Object handleList (String pathFromRoot, ConfigList conf, Type genericType) {

        log.log(Level.FINE, "{0} not in pool, creating list", pathFromRoot);

        ParameterizedType parameterizedType = (ParameterizedType) genericType;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();

        // Only a single type argument is handled; wildcard or type-variable element types fall
        // through and the method returns null, which leaves the field unset.
        if(typeArguments.length == 1) { // as list is known as single type argument (<T>)
            Type valueType = typeArguments[0];
            if(valueType instanceof Class) {
                Class<?> valueClass = (Class<?>) valueType;
                log.log(Level.FINE, "Value Class: {0}", valueClass.getName());

                List<Object> instance = new ArrayList<>(conf.size());
                for (int i = 0; i < conf.size(); i++) {
                    ConfigValue value = conf.get(i);
                    instance.add(handleValue(pathFromRoot, "[" + i + "]", value, valueType, valueClass, null));
                }
                // The list is returned unmodifiable, so the built config cannot be changed through
                // it.
                return Collections.unmodifiableList(instance);
            } else if (valueType instanceof ParameterizedType) {
                log.log(Level.FINE, "Value Class: {0}", valueType.getTypeName());

                List<Object> instance = new ArrayList<>(conf.size());
                for (int i = 0; i < conf.size(); i++) {
                    ConfigValue value = conf.get(i);
                    // For a parameterized element such as List<String>, the raw class List drives
                    // dispatch while the full type is passed on for the next level.
                    instance.add(handleValue(pathFromRoot, "[" + i + "]", value, valueType, (Class<?>) ((ParameterizedType) valueType).getRawType(), null));
                }
                return Collections.unmodifiableList(instance);
            }
        }
        return null;
    }

    /**
     * Takes the value type from the second type argument of Map<String, T>. When a converter is
     * given, it is applied to every entry's unwrapped value and type dispatch is skipped entirely.
     */
    Object handleMap (String pathFromRoot, ConfigObject conf, Type genericType, Method valueConverter) {
        ParameterizedType parameterizedType = (ParameterizedType) genericType;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if(typeArguments.length == 2) { // as Map is known as 2 type argument (<String, T>)
            Type valueType = typeArguments[1];
            String pathFromRootWithDot = YConfigGeneralUtils.addDotIfNotNull(pathFromRoot);
            if (valueConverter != null) {
                Map<String, Object> instance = new HashMap<>();
                conf.forEach((key, value) -> {
                    try {
                        instance.put(key, valueConverter.invoke(null, value.unwrapped()));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // Only conversion errors are reported with the map's path; failures in
                        // type dispatch surface through handleValue's wrapping instead.
                        throw new RuntimeException("error performing value conversion for value at path: "+ pathFromRootWithDot, e);
                    }
                });
                return instance;

            } else {
                if (valueType instanceof Class) {
                    Class<?> valueClass = (Class<?>) valueType;
                    log.log(Level.FINE, "Value Class: {0}", valueClass.getName());

                    // With Object as the value type, the whole unwrapped map is returned as it is
                    // instead of being copied entry by entry.
                    if (valueClass.equals(Object.class)) {
                        return conf.unwrapped();
                    } else {
                        Map<String, Object> instance = new HashMap<>();
                        // Entries are resolved with no parent builder, so neither conversion nor
                        // supplier setting applies to them; the result is a plain mutable HashMap.
                        conf.forEach((key, value) -> instance.put(key, handleValue(pathFromRootWithDot, key, value, valueType, valueClass, null)));
                        return instance;
                    }
                } else if (valueType instanceof ParameterizedType) {
                    log.log(Level.FINE, "Value Class: {0}", valueType.getTypeName());

                    Map<String, Object> instance = new HashMap<>();
                    conf.forEach((key, value) -> instance.put(key, handleValue(pathFromRootWithDot, key, value, valueType, (Class<?>) ((ParameterizedType) valueType).getRawType(), null)));
                    return instance;
                }
            }
        }

        return null;

    }

    /**
     * Builds a YCMap seeded with the value class's static getNullInstance result when the value
     * type is a plain class. A parameterized value type yields a plain HashMap instead of a YCMap.
     */
    Object handlePojoMap (String pathFromRoot, ConfigObject conf, Type genericType) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ParameterizedType parameterizedType = (ParameterizedType) genericType;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if(typeArguments.length == 2) {
            Type valueType = typeArguments[1];
            if (valueType instanceof Class) {
                Class<?> valueClass = (Class<?>) valueType;
                log.log(Level.FINE, "Value Class: {0}", valueClass.getName());

                String pathFromRootWithDot = YConfigGeneralUtils.addDotIfNotNull(pathFromRoot);

                // The value class must declare a static getNullInstance, or NoSuchMethodException
                // propagates to handleValue.
                YCMap.YCMapBuilder<String, Object> mapBuilder = YCMap.builder(valueClass.getDeclaredMethod("getNullInstance").invoke(null));
                conf.forEach((key, value) -> mapBuilder.put(key, handleValue(pathFromRootWithDot, key, value, valueType, valueClass, null)));
                return mapBuilder.build();

            } else if (valueType instanceof ParameterizedType) {
                log.log(Level.FINE, "Value Class: {0}", valueType.getTypeName());

                String pathFromRootWithDot = YConfigGeneralUtils.addDotIfNotNull(pathFromRoot);
                Map<String, Object> instance = new HashMap<>();
                conf.forEach((key, value) -> instance.put(key, handleValue(pathFromRootWithDot, key, value, valueType, (Class<?>) ((ParameterizedType) valueType).getRawType(), null)));
                return instance;
            }
        }
        return null;
    }

    /**
     * Returns the class name of the first candidate with the largest key overlap. The comparison
     * is strict, so ties keep the earlier entry: for keys {a, b, c} with candidates {a, b} and {b,
     * c, d}, both share 2 keys and the first wins. Zero overlap everywhere returns null.
     */
    public static String findMaxMatchingClass(Set<String> keyset, List<OneOfMeta> oneOfMetas) {
        int maxMatchingKeys = 0;
        String maxMatchingClass = null;

        for (OneOfMeta oneOfMeta : oneOfMetas) {
            // The incoming key set is copied before retainAll, so it is never modified by the
            // intersection.
            Set<String> intersection = new HashSet<>(keyset);
            intersection.retainAll(oneOfMeta.keySet());
            int matchingKeys = intersection.size();

            if (matchingKeys > maxMatchingKeys) {
                maxMatchingKeys = matchingKeys;
                maxMatchingClass = oneOfMeta.className();
            }
        }
        return maxMatchingClass;
    }

}
