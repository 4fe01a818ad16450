(ns example.run
  "Starts Quartz with metabase.task.DynamicClassLoadHelper, which finds the job class defined below
  at run time by the name that example/jobs.xml gives it."
  (:import (org.quartz Job)
           (org.quartz.impl StdSchedulerFactory)))

(deftype PrintJob []
  Job
  (execute [_ ctx]
    (println "ran" (str (.getKey (.getJobDetail ctx)))
             "for" (.getString (.getMergedJobDataMap ctx) "name"))))

(let [scheduler (.getScheduler (StdSchedulerFactory. "example/quartz.properties"))]
  (.start scheduler)
  (Thread/sleep 2000)
  (.shutdown scheduler true))
