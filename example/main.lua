-- The game's side of the example: it calls every sdk function and the advertisingId plug-in.
-- The host (example/java/example/Example.java) runs one step at a time and plays the device and
-- the player in between; keep(name) makes a callback that prints what it receives.

steps = {}

function steps.device()
    print("getAppKey: " .. sdk.getAppKey())
    print("getDeviceId: " .. sdk.getDeviceId() .. " then " .. sdk.getDeviceId())
    print("rsaEncrypt: " .. sdk.rsaEncrypt("player-42"))
    local advertising = require "plugin.advertisingId"
    print("getAdvertisingId: " .. advertising.getAdvertisingId())
    print("isTrackingEnabled: " .. tostring(advertising.isTrackingEnabled()))
end

function steps.permission()
    print("checkpermission: " .. sdk.checkpermission())
    sdk.requestpermission(keep("requestpermission"))
end

function steps.analytics()
    print("checkpermission: " .. sdk.checkpermission())
    sdk.spLogin("player-42")
    sdk.register("player-42")
    sdk.roleviplvup("5")
    sdk.spPay(4.99, "USD")
    sdk.online("player-42", "Ivan", "7", "ru", "1042", "5", "Moscow")
end

function steps.share(imagePath)
    sdk.FBShare("link", "https://example.com/game")
    sdk.FBShare("image", imagePath)
end

function steps.FBLogin() sdk.FBLogin(keep("FBLogin")) end
function steps.FBLogout() sdk.FBLogout() end
function steps.googleLogin() sdk.googleLogin(keep("googleLogin")) end
function steps.vklogin() sdk.vklogin(keep("vklogin")) end
function steps.vklogout() sdk.vklogout() end

function steps.prices() sdk.getRemoteIAPList("id1,id2,nosuch", keep("getRemoteIAPList")) end
function steps.pay() sdk.pay("id1", "order-1", keep("pay")) end
function steps.query() sdk.query("id1", "product-1", keep("query")) end
function steps.inventory() sdk.inventory("id1,id2", keep("inventory")) end

function steps.download(url, rootPath)
    sdk.download(url, "name.bin", rootPath, keep("download"))
end
