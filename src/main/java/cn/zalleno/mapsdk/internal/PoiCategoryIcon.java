/*
 * Maps free-form POI category text, either English tags or Chinese labels, to one of a fixed set
 * of icon keys. The input is trimmed and lowercased, then matched against groups of aliases in a
 * single switch. Anything null or unmatched falls back to "place", so the result is always one of
 * the literal keys below.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Locale;

public final class PoiCategoryIcon {
    private PoiCategoryIcon() {
    }

    /**
     * Never returns null: a null, blank or unknown category yields "place", because a trimmed
     * blank string is "" and no case matches it. For example, " Hotel " becomes "hotel" and
     * returns "hotel".
     */
    public static String key(String category) {
        if (category == null) {
            return "place";
        }
        // Locale.ROOT keeps the match independent of the device locale; under a Turkish locale
        // "CITY" would lowercase with a dotless i and miss "city". Lowercasing also turns "卡拉OK"
        // into "卡拉ok", which matches the ktv group, while Chinese characters pass through
        // unchanged.
        switch (category.trim().toLowerCase(Locale.ROOT)) {
            // Java rejects duplicate case labels at compile time, so each alias belongs to exactly
            // one group; moving an alias means deleting it from its old group.
            case "place", "地点", "其他地点", "其他", "采集点" -> {
                return "place";
            }
            // Area names are split across keys: "city" and "城市" land here, "district" and "suburb"
            // go to residential, and "province" and "state" go to government.
            case "company", "office", "公司", "企业", "公司企业", "城市", "city" -> {
                return "company";
            }
            case "wellness", "spa", "massage", "养生", "理疗", "足疗", "养生按摩", "按摩" -> {
                return "wellness";
            }
            case "gym", "fitness", "健身", "健身房", "fitness_centre" -> {
                return "gym";
            }
            case "night_market", "夜市" -> {
                return "night_market";
            }
            case "bar", "pub", "酒吧" -> {
                return "bar";
            }
            case "ktv", "karaoke", "卡拉ok" -> {
                return "ktv";
            }
            case "nightclub", "夜场", "夜总会", "迪厅", "夜店" -> {
                return "nightclub";
            }
            case "residential", "apartments", "小区", "住宅", "家园", "花园", "公寓", "城区",
                 "城区片区", "district", "suburb" -> {
                return "residential";
            }
            case "hospital", "clinic", "doctors", "医院", "诊所", "卫生院", "医疗", "诊所卫生院",
                 "急救站" -> {
                return "hospital";
            }
            case "school", "college", "university", "kindergarten", "学校", "学院", "大学", "幼儿园",
                 "大学院校", "培训机构" -> {
                return "school";
            }
            case "hair", "hairdresser", "barber", "美发", "理发", "发廊" -> {
                return "hair";
            }
            case "beauty", "美容", "美甲", "美容美甲" -> {
                return "beauty";
            }
            // "food" and snack labels map here, while drinks such as "奶茶" map to dessert and "咖啡"
            // maps to cafe.
            case "restaurant", "fast_food", "food_court", "biergarten", "餐厅", "餐馆", "饭店",
                 "酒楼", "小吃", "餐饮", "啤酒花园", "food", "小吃快餐", "快餐" -> {
                return "restaurant";
            }
            case "hotel", "guest_house", "motel", "hostel", "酒店", "宾馆", "旅馆", "客栈",
                 "民宿客栈", "民宿" -> {
                return "hotel";
            }
            case "shopping", "mall", "supermarket", "marketplace", "商场", "商城", "购物", "超市",
                 "市场", "购物中心", "shopping_mall", "农贸市场", "菜市场", "商圈", "商业街",
                 "commercial_district" -> {
                return "shopping";
            }
            case "parking", "停车场", "停车" -> {
                return "parking";
            }
            case "bank", "atm", "银行", "取款", "取款机" -> {
                return "bank";
            }
            case "pharmacy", "药店", "药房" -> {
                return "pharmacy";
            }
            case "fuel", "gas_station", "加油站", "加油" -> {
                return "fuel";
            }
            case "police", "公安警务", "公安", "派出所", "警察" -> {
                return "police";
            }
            case "fire", "fire_station", "消防", "消防站" -> {
                return "fire";
            }
            case "government", "townhall", "政府", "委员会", "政务服务", "政务", "办公点",
                 "政府机关", "省邦", "省", "邦", "province", "state" -> {
                return "government";
            }
            case "worship", "place_of_worship", "church", "mosque", "教堂", "宗教场所", "清真寺",
                 "其他宗教场所" -> {
                return "worship";
            }
            case "attraction", "viewpoint", "museum", "monument", "景点", "景区", "塔", "界碑",
                 "遗址", "观景点", "纪念地" -> {
                return "attraction";
            }
            case "cafe", "coffee", "咖啡", "茶馆", "茶室", "咖啡馆", "咖啡店" -> {
                return "cafe";
            }
            // Matching is on the whole string, not a substring, so "club" gives entertainment
            // while "nightclub" has its own key.
            case "entertainment", "theatre", "club", "娱乐", "会所", "其他娱乐" -> {
                return "entertainment";
            }
            // A generic "station" maps to transit; only "train" and "火车站" produce the train key.
            case "transit", "bus_station", "bus_stop", "station", "公交", "车站", "客运", "公交站",
                 "站台", "客运站", "汽车站" -> {
                return "transit";
            }
            case "sport", "sports_centre", "stadium", "体育", "球场", "体育场馆", "体育馆" -> {
                return "sport";
            }
            case "park", "garden", "公园", "绿地" -> {
                return "park";
            }
            case "shop", "store", "商店", "店铺", "便利店", "小卖部", "普通商店" -> {
                return "shop";
            }
            case "laundry", "洗衣" -> {
                return "laundry";
            }
            case "repair", "维修服务", "车辆维修", "汽修", "修车", "摩托维修" -> {
                return "repair";
            }
            case "parcel", "快递邮政", "快递", "邮局" -> {
                return "parcel";
            }
            case "toilet", "公共厕所", "厕所", "卫生间", "洗手间" -> {
                return "toilet";
            }
            case "library", "图书馆", "文化场馆" -> {
                return "library";
            }
            case "airport", "机场" -> {
                return "airport";
            }
            case "charging", "充电站", "充电桩" -> {
                return "charging";
            }
            case "carwash", "洗车" -> {
                return "carwash";
            }
            case "village", "村寨", "村庄", "村落", "hamlet" -> {
                return "village";
            }
            case "factory", "产业园区" -> {
                return "factory";
            }
            case "bakery", "烘焙店", "面包", "蛋糕" -> {
                return "bakery";
            }
            case "dessert", "茶饮甜品", "奶茶", "甜品", "饮品" -> {
                return "dessert";
            }
            case "train", "火车站" -> {
                return "train";
            }
            case "cinema", "电影院" -> {
                return "cinema";
            }
            // "寺" maps to temple, but "清真寺" is its own label in the worship group and never
            // reaches this case.
            case "temple", "寺", "庙", "寺庙", "buddhist" -> {
                return "temple";
            }
            default -> {
                return "place";
            }
        }
    }
}
