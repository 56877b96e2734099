;; Maps functions onto the client proxy, sends events to the event server on port 5555 and queries them back.
(import '(com.aphyr.riemann Proto$Event)
        '(riemann.client.proxy$com.aphyr.riemann.client AbstractRiemannClient$0))

(defn event [service state metric]
  (let [e (Proto$Event.)]
    (set! (.-host e) "example") (set! (.-service e) service) (set! (.-state e) state) (set! (.-metric e) metric)
    e))

(def client (AbstractRiemannClient$0.))
(init-proxy client {"toString" (fn [this] "example client")})
(update-proxy client {"hashCode" (fn [this] 42)})
(println "mapped:" (keys (proxy-mappings client)) "toString:" (str client) "hashCode:" (.hashCode client))

(.connect client)
(.send (-> (.event client) (.host "example") (.service "cpu") (.state "ok") (.metric 0.25)))
(println "acknowledged:" (.sendEventsWithAck client [(event "memory" "warning" 0.8)]))
(println "acknowledged async:" @(.aSendEventsWithAck client [(event "disk" "critical" 0.95)]))
(doseq [e (.query client "host = \"example\"")]
  (println (.host e) (.service e) (.state e) (.metric e)))
(try
  (.query client "host ==")
  (catch RuntimeException e (println "bad query:" (.getMessage e))))
(.disconnect client)
(shutdown-agents)
