-- A short Corona app that uses the three plugins; its listeners print each event that they get.
local utility = require "plugin.utility"
local adjust = require "plugin.adjust"
local amplitude = require "plugin.amplitude"

local function listener(event)
    print("event", event.name, event.phase, event.type)
end

utility.init(listener)
print("display size", utility.getDisplaySize())
utility.applyImmersiveSticky()

adjust.init{token="abcdefghijkl", environment="ADJEnvironmentSandbox", logLevel="ADJLogLevelVerbose", listener=listener}
adjust.setEnabled(true)
adjust.logEvent{token="ev1234"}
adjust.logPurchase{token="pu5678", currency="EUR", amount=0.99, transactionId="t-1", receipt="r-1"}

amplitude.init{apiKey="0123456789abcdef", userId="player-1", listener=listener}
amplitude.logEvent{name="level_start", properties={{key="level", value="3"}}}
amplitude.logPurchase{productName="coins", amount=0.99, quantity=1}
amplitude.setUserProperties{{key="team", value="red"}, {key="stars", value=12}}
amplitude.setUserProperty{key="level", value=3}
amplitude.setUserPropertyOnce{key="first_level", value=1}
amplitude.addUserProperty{key="games", value=1}
amplitude.unsetUserProperty{"stars"}
amplitude.optOut(false)
