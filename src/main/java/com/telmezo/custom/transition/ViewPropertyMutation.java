package com.telmezo.custom.transition;

import android.animation.TypeEvaluator;

import java.lang.reflect.Method;

/**
 * Sets a property of any object through its int or float setter ("alpha" calls setAlpha) with a
 * value between valueFrom and valueTo. Without an evaluator the values must be numbers.
 */
public class ViewPropertyMutation extends ViewMutation {

    private final Object _valueFrom;
    private final Object _valueTo;
    private final Object _target;
    @SuppressWarnings("rawtypes")
    private final TypeEvaluator _evaluator;
    private final Method _setter;

    public ViewPropertyMutation(int scrollFrom, int scrollTo, Object valueFrom, Object valueTo, Object target, String property) {
        this(scrollFrom, scrollTo, valueFrom, valueTo, target, property, null);
    }

    @SuppressWarnings("rawtypes")
    public ViewPropertyMutation(int scrollFrom, int scrollTo, Object valueFrom, Object valueTo, Object target, String property, TypeEvaluator evaluator) {
        super(scrollFrom, scrollTo);

        _valueFrom = valueFrom;
        _valueTo = valueTo;
        _target = target;
        _evaluator = evaluator;
        _setter = _findSetter(target.getClass(), "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
    }

    /**
     * The setter taking one int or float (Toolbar also has setTitleTextColor(ColorStateList)).
     */
    private static Method _findSetter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();

            if (method.getName().equals(name) && params.length == 1 && (params[0] == int.class || params[0] == float.class)) {
                return method;
            }
        }

        throw new IllegalArgumentException("No setter " + name + " on " + type.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void _apply(float fraction) {
        Object value;

        if (_evaluator != null) {
            value = _evaluator.evaluate(fraction, _valueFrom, _valueTo);
        } else {
            float from = ((Number) _valueFrom).floatValue();
            value = from + (((Number) _valueTo).floatValue() - from) * fraction;
        }

        // Numbers are interpolated as floats: an int setter gets them rounded
        if (value instanceof Float && _setter.getParameterTypes()[0] == int.class) {
            value = Math.round((Float) value);
        }

        try {
            _setter.invoke(_target, value);
        } catch (Exception e) {
            throw new IllegalStateException("Can't set " + _setter.getName(), e);
        }
    }
}
