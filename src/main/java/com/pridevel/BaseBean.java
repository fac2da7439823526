/*
 * Maps bean subclasses to and from JSON objects, SQLite cursors and ContentValues by reflection
 * over their fields and matching accessor methods. init or initClass must first record, for each
 * concrete class, its eligible fields and their setters and getters in shared static maps. Every
 * parse and export method then walks that field list and calls the recorded accessors. Field
 * annotations rename keys and columns, pick nested bean or collection types, and choose whether a
 * nested value is stored as a JSON string. Equality and hash codes come from the exported JSON.
 */
package com.pridevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pridevel.annotation.BeanClass;
import com.pridevel.annotation.CollectionField;
import com.pridevel.annotation.Database;
import com.pridevel.annotation.ExcludeField;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;
import com.pridevel.util.JSONUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the Parcelable methods; fields of type Parcelable.Creator are skipped during
 * registration.
 */
public abstract class BaseBean implements Parcelable {

	/**
	 * Per-class map from each registered field to the getter found for it, filled by initClass and
	 * read by asJSON and asContentValues; shared by all instances, so an unregistered class has no
	 * entry.
	 */
	protected static HashMap<Class<? extends BaseBean>, HashMap<Field, Method>> mapGetters = new HashMap<Class<? extends BaseBean>, HashMap<Field, Method>>();

	/**
	 * Per-class map from each registered field to its setter, read by parseJSON and parseCursor.
	 */
	protected static HashMap<Class<? extends BaseBean>, HashMap<Field, Method>> mapSetters = new HashMap<Class<? extends BaseBean>, HashMap<Field, Method>>();

	/**
	 * Per-class list of fields that passed the filters in initClass; this list, not the declared
	 * fields, decides what every parse and export method touches.
	 */
	protected static HashMap<Class<? extends BaseBean>, ArrayList<Field>> mapFields = new HashMap<Class<? extends BaseBean>, ArrayList<Field>>();

	private static final String GET = "get";

	private static final String IS = "is";

	private static final String SET = "set";

	/**
	 * Replaces all registrations: the maps are cleared first, so init(A.class) followed by
	 * init(B.class) leaves only B registered, and A must not be parsed or exported afterwards.
	 */
	public static void init(Class<? extends BaseBean>... classes) {

		mapGetters.clear();

		mapSetters.clear();

		mapFields.clear();

		for (Class<? extends BaseBean> clazz : classes) {

			initClass(clazz);
		}
	}

	/**
	 * Compares the unwrapped JSON text of both beans, so beans of different classes with the same
	 * exported keys and values are equal; a JSON error makes them unequal.
	 */
	@Override
	public boolean equals(Object o) {

		if (o instanceof BaseBean) {

			try {

				return asJSON().toString().equals(((BaseBean) o).asJSON().toString());

			} catch (JSONException e) {

				return false;
			}
		}

		return false;
	}

	/**
	 * Hashes the same JSON text that equals compares, keeping the two consistent; a JSON error
	 * yields 0.
	 */
	@Override
	public int hashCode() {

		try {

			return asJSON().toString().hashCode();

		} catch (JSONException e) {

			return 0;
		}
	}

	/**
	 * Returns a JSONObject for text starting with a brace, a JSONArray for text starting with a
	 * bracket after trimming, and null for empty, other or unparseable text.
	 */
	protected Object createJSON(String str) {

		if (TextUtils.isEmpty(str)) {

			return null;
		}

		str = str.trim();

		if (str.startsWith("{")) {

			try {

				return new JSONObject(str);

			} catch (JSONException e) {

				return null;
			}
		}

		if (str.startsWith("[")) {

			try {

				return new JSONArray(str);

			} catch (JSONException e) {

				return null;
			}
		}

		return null;
	}

	/**
	 * Registers one class: collects inherited fields and methods, filters the fields, then pairs
	 * each kept field with at most one setter and one getter found by name.
	 */
	protected static void initClass(Class<? extends BaseBean> clazz) {

		HashMap<Field, Method> mapClassGetters = new HashMap<Field, Method>();

		HashMap<Field, Method> mapClassSetters = new HashMap<Field, Method>();

		ArrayList<Field> listFields = new ArrayList<Field>();

		// The maps are stored before the scan because isFieldMethod looks them up to refuse a
		// second setter or getter for the same field.
		mapGetters.put(clazz, mapClassGetters);

		mapSetters.put(clazz, mapClassSetters);

		mapFields.put(clazz, listFields);

		HashSet<Field> listClassFields = getInheritedFields(clazz);

		HashSet<Method> listClassMethods = getInheritedMethods(clazz);

		for (Field field : listClassFields) {

			// Excluded, enum-constant, static and Parcelable.Creator fields never reach the field
			// list, so they are neither parsed nor exported.
			if (field.isAnnotationPresent(ExcludeField.class) || field.isEnumConstant() || Modifier.isStatic(field.getModifiers()) || field.getType().equals(Parcelable.Creator.class)) {

				continue;
			}

			listFields.add(field);

			HashSet<Method> listFoundMethods = new HashSet<Method>();

			// Each remaining method is tried as a setter first, then as a get getter, then as an
			// is getter.
			for (Method method : listClassMethods) {

				if (isFieldMethod(clazz, field, method, SET)) {

					mapClassSetters.put(field, method);

					listFoundMethods.add(method);

				} else if (isFieldMethod(clazz, field, method, GET)) {

					mapClassGetters.put(field, method);

					listFoundMethods.add(method);

				} else if (isFieldMethod(clazz, field, method, IS)) {

					mapClassGetters.put(field, method);

					listFoundMethods.add(method);
				}
			}

			// Methods claimed by this field are removed so no later field can take them.
			listClassMethods.removeAll(listFoundMethods);
		}
	}

	/**
	 * Collects declared fields of any visibility from clazz and each superclass up to, but not
	 * including, BaseBean; the cast assumes every class in that chain extends BaseBean.
	 */
	private static HashSet<Field> getInheritedFields(Class<? extends BaseBean> clazz) {

		HashSet<Field> fields = new HashSet<Field>();

		for (Field field : clazz.getDeclaredFields()) {

			fields.add(field);
		}

		if (clazz.getSuperclass() != BaseBean.class) {

			fields.addAll(getInheritedFields((Class<? extends BaseBean>) clazz.getSuperclass()));
		}

		return fields;
	}

	/**
	 * Collects declared methods the same way; an overriding method and the one it overrides are
	 * distinct Method objects, so both are present and the first matched claims the field.
	 */
	private static HashSet<Method> getInheritedMethods(Class<? extends BaseBean> clazz) {

		HashSet<Method> methods = new HashSet<Method>();

		for (Method method : clazz.getDeclaredMethods()) {

			methods.add(method);
		}

		if (clazz.getSuperclass() != BaseBean.class) {

			methods.addAll(getInheritedMethods((Class<? extends BaseBean>) clazz.getSuperclass()));
		}

		return methods;
	}

	/**
	 * Matches by name alone, ignoring case and parameters: for field userName, both setUserName
	 * and setusername match "set". Returns false once the field already has that kind of accessor,
	 * so the first match in set iteration order wins, and get and is share one getter slot.
	 */
	private static boolean isFieldMethod(Class<? extends BaseBean> clazz, Field field, Method method, String type) {

		if (SET.equals(type) && mapSetters.get(clazz).containsKey(field)) {

			return false;
		}

		if ((GET.equals(type) || IS.equals(type)) && mapGetters.get(clazz).containsKey(field)) {

			return false;
		}

		if (method.getName().equalsIgnoreCase(type + field.getName())) {

			return true;
		}

		return false;
	}

	public JSONObject getInnerJSON(JSONObject jobj) {

		if (getClass().isAnnotationPresent(JSON.class)) {

			JSONObject jinner = jobj.optJSONObject(getClass().getAnnotation(JSON.class).value());

			if (jinner != null) {

				return jinner;
			}
		}

		return jobj;
	}

	/**
	 * Fills this bean in place and returns it. Conversion is chosen first by the JSON value's
	 * shape, then by the field or setter parameter type. The class must be registered, and each
	 * registered field whose key is present needs a setter. Reflection failures are printed and
	 * only that field is skipped.
	 */
	public BaseBean parseJSON(JSONObject jobj) throws JSONException {

		jobj = getInnerJSON(jobj);

		BaseBean bean = this;

		Class clazz = bean.getClass();

		for (Field field : mapFields.get(clazz)) {

			String name = field.getName();

			if (field.isAnnotationPresent(JSON.class) && !TextUtils.isEmpty(field.getAnnotation(JSON.class).value())) {

				name = field.getAnnotation(JSON.class).value();
			}

			// A missing key leaves the field's current value rather than setting a default.
			if (!jobj.has(name)) {

				continue;
			}

			Object jValue = jobj.opt(name);

			if (jValue == null) {

				continue;
			}

			try {

				// Objects and arrays go to JSON-typed fields as they are, to String fields as
				// their text, or into nested beans and collections.
				if (jValue instanceof JSONObject || jValue instanceof JSONArray) {

					if (jValue instanceof JSONObject && field.getType().equals(JSONObject.class)) {

						mapSetters.get(clazz).get(field).invoke(bean, (JSONObject) jValue);

					} else if (jValue instanceof JSONObject && field.getType().equals(java.lang.String.class)) {

						mapSetters.get(clazz).get(field).invoke(bean, jValue.toString());

					} else if (jValue instanceof JSONObject) {

						// Other field types receive a bean built by getBeanInstance and filled
						// recursively; when no bean class resolves, the value is ignored.
						BaseBean beanNew = getBeanInstance(field);

						if (beanNew != null) {

							beanNew.parseJSON((JSONObject) jValue);

							mapSetters.get(clazz).get(field).invoke(bean, beanNew);
						}

					} else if (jValue instanceof JSONArray && !field.getType().equals(JSONObject.class)) {

						if (field.getType().equals(JSONArray.class)) {

							mapSetters.get(clazz).get(field).invoke(bean, (JSONArray) jValue);

						} else if (field.getType().equals(java.lang.String.class)) {

							mapSetters.get(clazz).get(field).invoke(bean, jValue.toString());

						} else if (field.isAnnotationPresent(CollectionField.class)) {

							// Each element is read with optJSONObject and parsed into a fresh
							// instance of the annotation's class; for an ArrayList field,
							// [{"id":1},{"id":2}] yields a new list of two beans that replaces the
							// field.
							Collection<BaseBean> listBeans = getCollectionInstanse(field);

							if (listBeans != null) {

								Class<? extends BaseBean> classBean = field.getAnnotation(CollectionField.class).value();

								JSONArray jarr = (JSONArray) jValue;

								for (int i = 0; i < jarr.length(); i++) {

									JSONObject job = jarr.optJSONObject(i);

									if (classBean != null) {

										BaseBean beanNew = classBean.newInstance();

										beanNew.parseJSON(job);

										listBeans.add(beanNew);
									}
								}

								mapSetters.get(clazz).get(field).invoke(bean, listBeans);
							}
						}
					}

				} else {

					// Scalars are converted by the setter's first parameter type rather than the
					// field type; parameter types not listed here leave the field unchanged.
					Method methodSetter = mapSetters.get(clazz).get(field);

					Class[] paramClasses = methodSetter.getParameterTypes();

					if (paramClasses.length > 0) {

						Class<?> paramClazz = paramClasses[0];

						if (paramClazz.equals(boolean.class) || paramClazz.equals(Boolean.class)) {

							// optBoolean takes a boolean or the text "true" or "false"; anything
							// else gives false.
							methodSetter.invoke(bean, jobj.optBoolean(name, false));

						} else if (paramClazz.equals(double.class) || paramClazz.equals(Double.class)) {

							methodSetter.invoke(bean, jobj.optDouble(name, 0));

						} else if (paramClazz.equals(float.class) || paramClazz.equals(Float.class)) {

							try {

								// The value is read as text and parsed, so "2.5" works too;
								// unparseable text sets 0f.
								methodSetter.invoke(bean, Float.parseFloat(jobj.optString(name, "0")));

							} catch (NumberFormatException e) {

								methodSetter.invoke(bean, 0f);
							}

						} else if (paramClazz.equals(int.class) || paramClazz.equals(Integer.class)) {

							// A JSON boolean is stored as 1 or 0, so true becomes 1; otherwise
							// optInt converts numbers and numeric strings and falls back to 0.
							if (jValue.getClass().equals(boolean.class) || jValue.getClass().equals(Boolean.class)) {

								methodSetter.invoke(bean, jobj.optBoolean(name) ? 1 : 0);

							} else {

								methodSetter.invoke(bean, jobj.optInt(name));
							}

						} else if (paramClazz.equals(long.class) || paramClazz.equals(Long.class)) {

							methodSetter.invoke(bean, jobj.optLong(name));

						} else if (paramClazz.equals(short.class) || paramClazz.equals(Short.class)) {

							// Narrowed from int, so 70000 becomes 4464.
							methodSetter.invoke(bean, (short) jobj.optInt(name));

						} else if (paramClazz.equals(String.class)) {

							String val = jobj.optString(name);

							// JSON null arrives as JSONObject.NULL, whose optString is "null", so
							// it is stored as an empty string.
							if ("null".equals(val)) {

								val = "";
							}

							methodSetter.invoke(bean, val);

						} else if (paramClazz.equals(JSONObject.class)) {

							try {

								// A value whose text parses as JSON is set as an object; any other
								// value sets an empty JSONObject.
								methodSetter.invoke(bean, new JSONObject(jobj.getString(name)));

							} catch (Exception e) {

								methodSetter.invoke(bean, new JSONObject());
							}

						} else if (paramClazz.equals(JSONArray.class)) {

							try {

								methodSetter.invoke(bean, new JSONArray(jobj.getString(name)));

							} catch (Exception e) {

								methodSetter.invoke(bean, new JSONArray());
							}
						}
					}
				}

			} catch (IllegalArgumentException e) {

				// Each failure is only printed, so the loop moves on to the next field.
				e.printStackTrace();

			} catch (IllegalAccessException e) {

				e.printStackTrace();

			} catch (InvocationTargetException e) {

				e.printStackTrace();

			} catch (InstantiationException e) {

				e.printStackTrace();
			}
		}

		return bean;
	}

	public static JSONObject mergeAsJSON(BaseBean bean1, BaseBean bean2, boolean shouldWrap) throws JSONException {

		JSONObject json = JSONUtils.merge(bean1.asJSON(false), bean2.asJSON(false));

		Class<? extends BaseBean> clazz = bean1.getClass();

		if (shouldWrap && clazz.isAnnotationPresent(JSON.class)) {

			String name = clazz.getAnnotation(JSON.class).value();

			if (!TextUtils.isEmpty(name)) {

				json = new JSONObject().put(name, json);
			}
		}

		return json;
	}

	public JSONObject asJSON(boolean shouldWrap, String... exportFields) throws JSONException {

		JSONObject json = asJSON(exportFields);

		if (shouldWrap) {

			Class<? extends BaseBean> clazz = getClass();

			if (clazz.isAnnotationPresent(JSON.class)) {

				String name = clazz.getAnnotation(JSON.class).value();

				if (!TextUtils.isEmpty(name)) {

					JSONObject temp = new JSONObject();

					temp.put(name, json);

					json = temp;
				}
			}
		}

		return json;
	}

	/**
	 * Exports every registered field through its getter, or only those named in exportFields; a
	 * null or empty exportFields means all fields.
	 */
	private JSONObject asJSON(String... exportFields) throws JSONException {

		ArrayList<String> listExportFields = null;

		if (exportFields != null && exportFields.length != 0) {

			listExportFields = new ArrayList<String>();

			for (String exportField : exportFields) {

				listExportFields.add(exportField);
			}
		}

		JSONObject jobj = new JSONObject();

		BaseBean bean = this;

		Class<? extends BaseBean> clazz = bean.getClass();

		for (Field field : mapFields.get(clazz)) {

			try {

				String name = field.getName();

				if (field.isAnnotationPresent(JSON.class) && !TextUtils.isEmpty(field.getAnnotation(JSON.class).value())) {

					name = field.getAnnotation(JSON.class).value();
				}

				// The filter compares the exported key, so a field userId annotated
				// @JSON("user_id") is selected only by passing "user_id".
				if (listExportFields != null && !listExportFields.contains(name)) {

					continue;
				}

				Object value = mapGetters.get(clazz).get(field).invoke(bean);

				if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && (value instanceof BaseBean || value instanceof Collection<?>)) {

					if (value instanceof BaseBean) {

						// Nested beans are exported wrapped under their own @JSON name, which
						// getInnerJSON strips again when parsing.
						value = ((BaseBean) value).asJSON(true);

					} else if (value instanceof Collection<?>) {

						Collection<?> list = (Collection<?>) value;

						JSONArray jarr = new JSONArray();

						for (Object item : list) {

							// Every element is cast to BaseBean and exported wrapped, like a
							// single nested bean.
							jarr.put(((BaseBean) item).asJSON(true));
						}

						value = jarr;
					}

					jobj.put(name, value);

				} else {

					// Strings holding JSON are exported as nested JSON
					if (value instanceof String) {

						try {

							// Tried as an object first, then as an array, so "[1,2]" fails as an
							// object and is exported as an array.
							value = new JSONObject((String) value);

						} catch (JSONException e) {

							try {

								value = new JSONArray((String) value);

							} catch (JSONException e1) {
								// not JSON, kept as plain string
							}
						}
					}

					// org.json removes the key when put is given null, so null fields are left out
					// of the output.
					jobj.put(name, value);
				}

			} catch (IllegalArgumentException e) {

				e.printStackTrace();

			} catch (IllegalAccessException e) {

				e.printStackTrace();

			} catch (InvocationTargetException e) {

				e.printStackTrace();
			}
		}

		return jobj;
	}

	/**
	 * Reads the cursor's current row without resolving relations, so nested bean and collection
	 * fields not stored as strings are left untouched.
	 */
	public BaseBean parseCursor(Cursor cursor) {

		return parseCursor(cursor, false);
	}

	private BaseBean parseCursor(Cursor cursor, boolean shouldResolveRelations) {

		BaseBean bean = this;

		Class clazz = bean.getClass();

		for (Field field : mapFields.get(clazz)) {

			String name = field.getName();

			if (field.isAnnotationPresent(Database.class)) {

				name = field.getAnnotation(Database.class).value();
			}

			try {

				Class<?> typeClazz = field.getType();

				int columnIndex = cursor.getColumnIndex(name);

				// A field whose column is absent is skipped; this applies to nested bean and
				// collection fields too, even when resolving relations.
				if (columnIndex == -1) {

					continue;
				}

				if (field.isAnnotationPresent(Database.class) && field.getAnnotation(Database.class).saveAsString()) {

					try {

						Object jValue = createJSON(cursor.getString(columnIndex));

						// JSON-typed fields take the parsed value as is, so an empty or non-JSON
						// column sets null; bean fields are set only when the column holds a JSON
						// object.
						if (field.getType().equals(JSONObject.class) || field.getType().equals(JSONArray.class)) {

							mapSetters.get(clazz).get(field).invoke(bean, jValue);

						} else {

							BaseBean beanNew = getBeanInstance(field);

							if (beanNew != null) {

								if (jValue instanceof JSONObject) {

									beanNew.parseJSON((JSONObject) jValue);

									mapSetters.get(clazz).get(field).invoke(bean, beanNew);
								}
							}
						}

					} catch (JSONException ex) {

						ex.printStackTrace();
					}

				} else {

					BaseBean beanNew = getBeanInstance(field);

					if (beanNew != null) {

						if (shouldResolveRelations) {

							// Only the first row of the related cursor is used, and the cursor is
							// closed whether or not that row existed.
							Cursor newCursor = getFieldCursor(field);

							if (newCursor != null) {

								if (newCursor.moveToFirst()) {

									beanNew.parseCursor(newCursor, shouldResolveRelations);

									mapSetters.get(clazz).get(field).invoke(bean, beanNew);
								}

								newCursor.close();
							}
						}

					} else if (field.getType().equals(Collection.class) || field.isAnnotationPresent(CollectionField.class)) {

						if (shouldResolveRelations) {

							Collection<BaseBean> listBeans = getCollectionInstanse(field);

							// Each row the related cursor moves to becomes a new instance of the
							// @CollectionField class; the setter is still called with an empty
							// collection when getFieldCursor returns null.
							Class<? extends BaseBean> classBean = field.getAnnotation(CollectionField.class).value();

							Cursor newCursor = getFieldCursor(field);

							if (newCursor != null) {

								while (newCursor.moveToNext()) {

									beanNew = classBean.newInstance();

									beanNew.parseCursor(newCursor, shouldResolveRelations);

									listBeans.add(beanNew);
								}

								newCursor.close();
							}

							mapSetters.get(clazz).get(field).invoke(bean, listBeans);
						}

					} else {

						// Dispatch here is by field type; if a read throws, the field gets null or
						// zero, and types not listed, such as boolean, are left unchanged.
						Method methodSetter = mapSetters.get(clazz).get(field);

						if (typeClazz.equals(byte[].class) || typeClazz.equals(Byte[].class)) {

							try {

								methodSetter.invoke(bean, cursor.getBlob(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, (byte[]) null);
							}

						} else if (typeClazz.equals(double.class) || typeClazz.equals(Double.class)) {

							try {

								methodSetter.invoke(bean, cursor.getDouble(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, 0d);
							}

						} else if (typeClazz.equals(float.class) || typeClazz.equals(Float.class)) {

							try {

								methodSetter.invoke(bean, cursor.getFloat(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, 0f);
							}

						} else if (typeClazz.equals(int.class) || typeClazz.equals(Integer.class)) {

							try {

								methodSetter.invoke(bean, cursor.getInt(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, 0);
							}

						} else if (typeClazz.equals(long.class) || typeClazz.equals(Long.class)) {

							try {

								methodSetter.invoke(bean, cursor.getLong(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, 0L);
							}

						} else if (typeClazz.equals(short.class) || typeClazz.equals(Short.class)) {

							try {

								methodSetter.invoke(bean, cursor.getShort(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, (short) 0);
							}

						} else if (typeClazz.equals(String.class)) {

							try {

								methodSetter.invoke(bean, cursor.getString(columnIndex));

							} catch (Exception e) {

								methodSetter.invoke(bean, (String) null);
							}

						}
					}
				}

			} catch (IllegalArgumentException e) {

				e.printStackTrace();

			} catch (IllegalAccessException e) {

				e.printStackTrace();

			} catch (InvocationTargetException e) {

				e.printStackTrace();

			} catch (InstantiationException e) {

				e.printStackTrace();
			}
		}

		return bean;
	}

	public ContentValues asContentValues() {

		ContentValues values = new ContentValues();

		BaseBean bean = this;

		Class clazz = bean.getClass();

		for (Field field : mapFields.get(clazz)) {

			if (field.isAnnotationPresent(Identity.class)) {

				continue;
			}

			try {

				String name = field.getName();

				if (field.isAnnotationPresent(Database.class)) {

					name = field.getAnnotation(Database.class).value();
				}

				Object value = mapGetters.get(clazz).get(field).invoke(bean);

				// Written as JSON text, which parseCursor's saveAsString branch reads back; a
				// nested bean is written unwrapped, which parseJSON also accepts, and a null value
				// writes nothing for this column.
				if (field.isAnnotationPresent(Database.class) && field.getAnnotation(Database.class).saveAsString()) {

					if (value instanceof BaseBean) {

						try {

							values.put(name, ((BaseBean) value).asJSON().toString());

						} catch (JSONException e) {

							e.printStackTrace();
						}

					} else if (value instanceof JSONObject || value instanceof JSONArray) {

						values.put(name, value.toString());
					}

				} else {

					// JSON objects, beans and collections have no column form outside saveAsString
					// and are skipped.
					if (value instanceof JSONObject || value instanceof BaseBean || value instanceof Collection) {

						continue;
					}

					Class<?> typeClazz = field.getType();

					// Null is checked first so it becomes SQL NULL; each later test matches the
					// declared primitive or the runtime wrapper, so int and Integer fields both
					// land on the Integer case, and values such as Boolean write nothing.
					if (value == null) {

						values.putNull(name);

					} else if (typeClazz.equals(byte.class) || value instanceof Byte) {

						values.put(name, (Byte) value);

					} else if (typeClazz.equals(byte[].class) || value instanceof Byte[]) {

						values.put(name, (byte[]) value);

					} else if (typeClazz.equals(double.class) || value instanceof Double) {

						values.put(name, (Double) value);

					} else if (typeClazz.equals(float.class) || value instanceof Float) {

						values.put(name, (Float) value);

					} else if (typeClazz.equals(int.class) || value instanceof Integer) {

						values.put(name, (Integer) value);

					} else if (typeClazz.equals(long.class) || value instanceof Long) {

						values.put(name, (Long) value);

					} else if (typeClazz.equals(short.class) || value instanceof Short) {

						values.put(name, (Short) value);

					} else if (value instanceof String) {

						values.put(name, (String) value);
					}
				}

			} catch (IllegalArgumentException e) {

				e.printStackTrace();

			} catch (IllegalAccessException e) {

				e.printStackTrace();

			} catch (InvocationTargetException e) {

				e.printStackTrace();
			}
		}

		return values;
	}

	private BaseBean getBeanInstance(Field field) throws InstantiationException, IllegalAccessException {

		if (field.isAnnotationPresent(BeanClass.class) && !"".equals(field.getAnnotation(BeanClass.class).value())) {

			return field.getAnnotation(BeanClass.class).value().newInstance();
		}

		if (field.getType().isAnnotationPresent(BeanClass.class)) {

			return (BaseBean) field.getType().newInstance();
		}

		return null;
	}

	/**
	 * Creates an empty collection only when the field is declared as one of these concrete
	 * classes; a field declared as List or Collection gets null. TreeSet and PriorityQueue use
	 * natural ordering, so their beans must be Comparable.
	 */
	private Collection<BaseBean> getCollectionInstanse(Field field) throws InstantiationException, IllegalAccessException {

		if (field.getType().equals(ArrayList.class)) {

			return (ArrayList<BaseBean>) field.getType().newInstance();
		}

		if (field.getType().equals(LinkedList.class)) {

			return (LinkedList<BaseBean>) field.getType().newInstance();
		}

		if (field.getType().equals(TreeSet.class)) {

			return (TreeSet<BaseBean>) field.getType().newInstance();

		}

		if (field.getType().equals(Vector.class)) {

			return (Vector<BaseBean>) field.getType().newInstance();

		}

		if (field.getType().equals(HashSet.class)) {

			return (HashSet<BaseBean>) field.getType().newInstance();
		}

		if (field.getType().equals(LinkedHashSet.class)) {

			return (LinkedHashSet<BaseBean>) field.getType().newInstance();
		}

		if (field.getType().equals(PriorityQueue.class)) {

			return (PriorityQueue<BaseBean>) field.getType().newInstance();
		}

		return null;
	}

	/**
	 * Supplies the related rows for a nested bean or collection field when relations are resolved;
	 * returns null in this class, and parseCursor closes any cursor returned.
	 */
	protected Cursor getFieldCursor(Field field) {

		return null;
	}
}
