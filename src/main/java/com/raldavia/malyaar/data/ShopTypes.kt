/*
 * Holds fixed catalogue data for shop setup as top-level read-only lists: the default sections,
 * generic units, six shop groups, 57 shop types, provinces and business modes. Each ShopType ties
 * an id and a name to one group label and a list of units, and may also list automatic sections,
 * hidden sections, a note or a summary hint. The only function, shopTypeByName, turns a stored
 * name back into a ShopType by exact string match. It has one special-case spelling and a fallback
 * to id 55, so it relies on SHOP_TYPES keeping the entries with ids 1 and 55.
 */
package com.raldavia.malyaar.data

/** Sections shown by default for every shop type. */
val DEFAULT_SECTIONS = listOf(
    ShopSection.QUICK_SALE, ShopSection.NASYA, ShopSection.INVENTORY,
    ShopSection.CASHBOX, ShopSection.CUSTOMERS, ShopSection.WHOLESALE,
    ShopSection.REPORTS, ShopSection.REMINDERS, ShopSection.RECEIPT
)

// Units a seller might use.
val ALL_UNITS = listOf("دانه", "کیلو", "گرام", "متر", "لیتر", "بسته", "کارتن", "جوره", "بوری", "ساعت", "خدمت")

/**
 * Six group labels. Every ShopType below passes one of these exact strings as its third argument.
 * The labels are plain strings, not references to this list, so any code that matches a type to
 * its group by equality needs the two copies to stay identical, character for character, including
 * the Arabic comma and spacing.
 */
val SHOP_GROUPS = listOf(
    "خوراکه و خوردنی", "پوشاک و پارچه", "خانه، ساختمان و موتر",
    "تکنالوژی و رسانه", "صحت، زیبایی و زر", "دیگر کاروبار"
)

/**
 * There are 57 entries, with ids 1 through 57, each used once and listed in ascending order, so an
 * entry's index is currently its id minus one. shopTypeByName looks entries up by id and never by
 * position, so reordering the list does not break it. The positional arguments are id, name, group
 * label and units. Unit lists are not limited to ALL_UNITS: several types carry units of their own
 * that appear nowhere else. Entry 55 passes ALL_UNITS itself and so offers every generic unit.
 * Hidden sections here name QUICK_SALE, CUSTOMERS, NASYA or INVENTORY, all of which appear in
 * DEFAULT_SECTIONS.
 */
val SHOP_TYPES = listOf(
    ShopType(1, "خوراکه‌فروشی", "خوراکه و خوردنی", listOf("دانه", "کیلو", "گرام", "بسته", "کارتن", "لیتر", "بوری")),
    ShopType(2, "ترکاری و میوه‌فروشی", "خوراکه و خوردنی", listOf("کیلو", "گرام", "دانه"),
        note = "جنس زود خراب می‌شود", automaticSections = listOf(ShopSection.EXPIRY_ALERT)),
    ShopType(3, "لبنیات‌فروشی", "خوراکه و خوردنی", listOf("کیلو", "لیتر", "دانه"),
        note = "جنس زود خراب می‌شود", automaticSections = listOf(ShopSection.EXPIRY_ALERT)),
    ShopType(4, "قصابی", "خوراکه و خوردنی", listOf("کیلو", "گرام")),
    ShopType(5, "نانوایی", "خوراکه و خوردنی", listOf("دانه"), summaryHint = "نسیهٔ نان روزانه"),
    ShopType(6, "قنادی و شیرینی‌فروشی", "خوراکه و خوردنی", listOf("دانه", "کیلو", "گرام")),
    ShopType(7, "میوه خشک، چای و مصاله‌فروشی", "خوراکه و خوردنی", listOf("کیلو", "گرام", "بسته")),
    ShopType(8, "رستورانت و فست‌فود", "خوراکه و خوردنی", listOf("بیل"),
        automaticSections = listOf(ShopSection.MENU),
        hiddenSections = listOf(ShopSection.CUSTOMERS, ShopSection.NASYA),
        note = "فقط بیل می‌دهد — هر مشتری را حساب نمی‌کند"),
    ShopType(9, "چای‌خانه و کافه", "خوراکه و خوردنی", listOf("بیل"),
        automaticSections = listOf(ShopSection.MENU),
        hiddenSections = listOf(ShopSection.CUSTOMERS, ShopSection.NASYA),
        note = "فقط بیل می‌دهد — هر مشتری را حساب نمی‌کند"),
    ShopType(10, "ماهی‌فروشی", "خوراکه و خوردنی", listOf("کیلو", "گرام"),
        automaticSections = listOf(ShopSection.EXPIRY_ALERT), note = "ماهی زود خراب می‌شود — خرید روزانه"),
    ShopType(11, "مرغ‌فروشی", "خوراکه و خوردنی", listOf("کیلو", "دانه"),
        note = "مرغ زنده و ذبح‌شده جدا ثبت شود"),
    ShopType(12, "جوس و آیسکریم‌فروشی", "خوراکه و خوردنی", listOf("دانه", "لیتر"),
        summaryHint = "فصل گرما فروش زیاد است"),
    ShopType(13, "لباس‌فروشی", "پوشاک و پارچه", listOf("دانه", "جوره"), summaryHint = "فصل و سایز"),
    ShopType(14, "تکه‌فروشی (بزازی)", "پوشاک و پارچه", listOf("متر", "دانه"), summaryHint = "فروش با متر"),
    ShopType(15, "بوت‌فروشی", "پوشاک و پارچه", listOf("دانه", "جوره")),
    ShopType(16, "خیاطی", "پوشاک و پارچه", listOf("سفارش"),
        automaticSections = listOf(ShopSection.ORDERS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "هر سفارش یک حساب؛ پیش‌پرداخت"),
    ShopType(17, "پرده‌فروشی", "پوشاک و پارچه", listOf("متر", "دانه")),
    ShopType(18, "لوازم خانگی", "خانه، ساختمان و موتر", listOf("دانه")),
    ShopType(19, "برقی (لوازم برقی)", "خانه، ساختمان و موتر", listOf("دانه")),
    ShopType(20, "آهن‌فروشی و لوازم ساختمانی", "خانه، ساختمان و موتر", listOf("دانه", "کیلو", "متر")),
    ShopType(21, "فرش‌فروشی", "خانه، ساختمان و موتر", listOf("دانه", "متر")),
    ShopType(22, "نجاری", "خانه، ساختمان و موتر", listOf("دانه", "متر")),
    ShopType(23, "آهنگری", "خانه، ساختمان و موتر", listOf("دانه", "کیلو")),
    ShopType(24, "رنگ‌فروشی", "خانه، ساختمان و موتر", listOf("دانه", "لیتر", "کیلو")),
    ShopType(25, "ترمیم لوازم برقی و الکترونیکی", "خانه، ساختمان و موتر",
        listOf("خدمت", "دانه"), automaticSections = listOf(ShopSection.SERVICE_RECEIPT),
        hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "جنس مشتری امانت می‌ماند — رسید تحویل؛ کارمزد جدا"),
    ShopType(26, "ورکشاپ و ترمیم موتر", "خانه، ساختمان و موتر", listOf("خدمت", "دانه"),
        automaticSections = listOf(ShopSection.SERVICE_RECEIPT), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "خدمات + پرزه؛ کارمزد جدا"),
    ShopType(27, "تایر و پرزه‌فروشی", "خانه، ساختمان و موتر", listOf("دانه"),
        automaticSections = listOf(ShopSection.SERVICE_RECEIPT),
        summaryHint = "خدمات + پرزه؛ کارمزد جدا"),
    ShopType(28, "موبایل‌فروشی و خدمات موبایل", "تکنالوژی و رسانه", listOf("دانه"),
        summaryHint = "کردیت و کارت موبایل"),
    ShopType(29, "کمپیوترفروشی", "تکنالوژی و رسانه", listOf("دانه"),
        automaticSections = listOf(ShopSection.SECOND_HAND), summaryHint = "بیشتر جنس دست‌دوم است"),
    ShopType(30, "انترنت‌کافی و فوتوکاپی", "تکنالوژی و رسانه", listOf("ساعت", "صفحه", "دانه")),
    ShopType(31, "عکاسی", "تکنالوژی و رسانه", listOf("دانه", "خدمت")),
    ShopType(32, "کتاب‌فروشی و لوازم‌التحریر", "تکنالوژی و رسانه", listOf("دانه"),
        summaryHint = "فصل مکتب (میزان/سنبله)"),
    ShopType(33, "دواخانه", "صحت، زیبایی و زر", listOf("دانه", "بسته", "ورق"),
        automaticSections = listOf(ShopSection.EXPIRY_ALERT),
        note = "تاریخ انقضا خیلی مهم است"),
    ShopType(34, "آرایشگاه و سلمانی", "صحت، زیبایی و زر", listOf("نفر", "ساعت"),
        automaticSections = listOf(ShopSection.APPOINTMENTS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "خدمات با نفر / ساعت"),
    ShopType(35, "زرگری (طلا و نقره)", "صحت، زیبایی و زر", listOf("گرام", "دانه"),
        automaticSections = listOf(ShopSection.GOLD_RATE), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "فروش با گرام؛ نرخ روز طلا؛ کارمزد ساخت جدا"),
    ShopType(36, "ساعت‌فروشی", "صحت، زیبایی و زر", listOf("دانه")),
    ShopType(37, "عینک‌فروشی", "صحت، زیبایی و زر", listOf("دانه")),
    ShopType(38, "لوازم آرایشی و عطرفروشی", "صحت، زیبایی و زر", listOf("دانه", "بسته")),
    ShopType(39, "صرافی و حواله‌داری", "دیگر کاروبار", listOf("ارز"),
        automaticSections = listOf(ShopSection.CURRENCY_DESK),
        hiddenSections = listOf(ShopSection.INVENTORY, ShopSection.QUICK_SALE),
        summaryHint = "دفتر ارزی به‌جای انبار — دالر، یورو، کلدار، تومان، افغانی"),
    ShopType(40, "عطاری (ادویه و گیاهان)", "دیگر کاروبار", listOf("گرام", "کیلو")),
    ShopType(41, "سمساری (اجناس دست‌دوم)", "دیگر کاروبار", listOf("دانه"),
        automaticSections = listOf(ShopSection.SECOND_HAND), summaryHint = "هر جنس یکی است؛ قیمت کارشناسی برای هر جنس"),
    ShopType(42, "بایسکل‌فروشی و لوازم ورزشی", "دیگر کاروبار", listOf("دانه")),
    ShopType(43, "گل‌فروشی", "دیگر کاروبار", listOf("دسته", "دانه"),
        automaticSections = listOf(ShopSection.EXPIRY_ALERT), note = "گل زود خراب می‌شود"),
    ShopType(44, "اسباب‌بازی‌فروشی", "دیگر کاروبار", listOf("دانه")),
    ShopType(45, "خشک‌شویی (لباس‌شویی)", "دیگر کاروبار", listOf("دانه", "کیلو")),
    ShopType(46, "تالار عروسی", "دیگر کاروبار", listOf("محفل"),
        automaticSections = listOf(ShopSection.ORDERS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "رزرو تاریخ + پیش‌پرداخت؛ هر محفل یک حساب جدا"),
    ShopType(47, "قالین‌شویی", "دیگر کاروبار", listOf("متر", "دانه"),
        automaticSections = listOf(ShopSection.ORDERS),
        summaryHint = "سفارش مشتری + تاریخ تحویل؛ هر قالین جدا ثبت شود"),
    ShopType(48, "باشگاه ورزشی", "دیگر کاروبار", listOf("عضو", "ماه"),
        automaticSections = listOf(ShopSection.MEMBERSHIP), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "حق عضویت ماهانه؛ هر عضو یک حساب؛ یادآوری تمدید"),
    ShopType(49, "حمام", "دیگر کاروبار", listOf("نفر", "ساعت"),
        automaticSections = listOf(ShopSection.NASYA),
        summaryHint = "مصرف آب و برق و سوخت جدا؛ نسیه معمولاً ندارد"),
    ShopType(50, "مهمان‌خانه/هوتل کوچک", "دیگر کاروبار", listOf("شب", "اتاق"),
        automaticSections = listOf(ShopSection.ROOMS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "کرایه با شب؛ هر اتاق یک حساب؛ پیش‌پرداخت"),
    ShopType(51, "باربری و ترانسپورت", "دیگر کاروبار", listOf("سفر", "بار"),
        automaticSections = listOf(ShopSection.DRIVER), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "کرایه با سفر/بار؛ حساب راننده؛ مصرف موتر جدا"),
    ShopType(52, "دکان زراعت و مالداری", "دیگر کاروبار", listOf("کیلو", "بوری"),
        summaryHint = "فصل کاشت و برداشت؛ نسیهٔ دهقان تا فصل برداشت"),
    ShopType(53, "کرایه‌دهی ظروف و چوکی", "دیگر کاروبار", listOf("محفل", "دانه"),
        automaticSections = listOf(ShopSection.RENTALS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "بیعانه + برگشت جنس؛ جنس گم‌شده قیمت جدا"),
    ShopType(54, "پرنده‌فروشی", "دیگر کاروبار", listOf("دانه"),
        summaryHint = "هر پرنده دانه‌ای و قیمتی؛ نژاد و قیمت جدا"),
    ShopType(55, "دیگر (خودش بنویسد)", "دیگر کاروبار", ALL_UNITS),
    ShopType(56, "کلینیک", "صحت، زیبایی و زر", listOf("خدمت", "نفر"),
        automaticSections = listOf(ShopSection.APPOINTMENTS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "نوبت مریض + ویزیت"),
    ShopType(57, "ماساژ", "صحت، زیبایی و زر", listOf("خدمت", "نفر", "ساعت"),
        automaticSections = listOf(ShopSection.APPOINTMENTS), hiddenSections = listOf(ShopSection.QUICK_SALE),
        summaryHint = "فقط مردانه — ماساژ زنانه نیست"),
)

// ── Profile options ──────────────────────────
val PROVINCES = listOf(
    "کابل", "هرات", "بلخ", "ننگرهار", "قندهار", "غزنی", "بغلان", "کندز", "تخار", "بدخشان",
    "فاریاب", "جوزجان", "سرپل", "سمنگان", "بامیان", "دایکندی", "ارزگان", "زابل",
    "پکتیا", "پکتیکا", "خوست", "لغمان", "کنر", "نورستان", "پروان", "کاپیسا", "پنجشیر",
    "میدان وردک", "لوگر", "فراه", "نیمروز", "هلمند", "غور", "بادغیس"
)

/**
 * These are four fixed profile choices, kept next to PROVINCES. Like every list in this file, it
 * is exposed through Kotlin's read-only List interface, so callers cannot add modes through it at
 * runtime.
 */
val BUSINESS_MODES = listOf("پرچون", "عمده", "هر دو", "خدمات")

/** Resolve a saved shop-type string back to a ShopType, falling back to the "other" type (id 55). */
fun shopTypeByName(name: String): ShopType {
    // The misspelled grocery name maps to the grocery type
    if (name == "خوارکه‌فروشی") return SHOP_TYPES.first { it.id == 1 }
    // Lookup uses exact String equality, so a name with extra spaces, a different zero-width
    // joiner or another spelling will not match. Such a name falls through to the fallback instead
    // of raising an error. Names in SHOP_TYPES are all distinct, so firstOrNull returns the only
    // possible match. For example, the name of entry 5 returns that entry, while any unknown text
    // returns entry 55. The special case above is checked first and returns entry 1 for its
    // variant spelling. Both first calls throw NoSuchElementException if ids 1 or 55 are ever
    // removed from SHOP_TYPES. As the list stands, the function always returns a ShopType and
    // never null.
    return SHOP_TYPES.firstOrNull { it.name == name }
        ?: SHOP_TYPES.first { it.id == 55 }
}
