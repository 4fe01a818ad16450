(ns metabase.task.DynamicClassLoadHelper
  "Functions behind metabase.task.DynamicClassLoadHelper, the Quartz ClassLoadHelper that is itself
  a Clojure DynamicClassLoader, so Quartz finds job classes that Clojure defines at run time."
  (:import metabase.task.DynamicClassLoadHelper))

(defn -initialize
  "Quartz calls this once after creating the helper; there is nothing to set up."
  [_])

(defn -getClassLoader
  "The helper is itself the loader that Quartz asks for."
  [this]
  this)

(defn -loadClass
  "Shared by all three loadClass overloads. Goes through the inherited DynamicClassLoader path, so
  runtime-defined classes are found in its cache and the rest through the parent; the third
  argument is either the resolve flag or the class Quartz expects, which needs nothing more."
  ([^DynamicClassLoadHelper this ^String class-name]
   (.superLoadClass this class-name))
  ([^DynamicClassLoadHelper this ^String class-name resolve-or-class]
   (if (instance? Boolean resolve-or-class)
     (.superLoadClass this class-name (boolean resolve-or-class))
     (.superLoadClass this class-name))))
