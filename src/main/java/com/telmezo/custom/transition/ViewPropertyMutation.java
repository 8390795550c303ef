package com.telmezo.custom.transition;

import android.animation.TypeEvaluator;

import java.lang.reflect.Method;

/**
 * Sets a property of any object through its setter ("alpha" calls setAlpha) with a value between
 * valueFrom and valueTo. Without an evaluator the values must be numbers; the value is converted to
 * the setter's int or float parameter.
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
        _setter = _findSetter(target.getClass(), "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), valueFrom);
    }

    /**
     * Prefers an int or float setter (Toolbar also has setTitleTextColor(ColorStateList)).
     */
    private static Method _findSetter(Class<?> type, String name, Object value) {
        Method found = null;

        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1) {
                continue;
            }

            Class<?> param = method.getParameterTypes()[0];

            if (param == int.class || param == float.class) {
                return method;
            }

            if (param.isInstance(value)) {
                found = method;
            }
        }

        if (found == null) {
            throw new IllegalArgumentException("No setter " + name + " on " + type.getName());
        }

        return found;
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

        Class<?> type = _setter.getParameterTypes()[0];

        if (type == int.class) {
            value = value instanceof Float ? Math.round((Float) value) : ((Number) value).intValue();
        } else if (type == float.class) {
            value = ((Number) value).floatValue();
        }

        try {
            _setter.invoke(_target, value);
        } catch (Exception e) {
            throw new IllegalStateException("Can't set " + _setter.getName(), e);
        }
    }
}
