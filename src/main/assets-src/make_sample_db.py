#!/usr/bin/env python3
"""Builds the sample database asset BRFSample.sqlite, PsalmTable.csv and the psalm verse pages.

Run from anywhere:  python3 src/main/assets-src/make_sample_db.py
Writes:             src/main/assets/BRFSample.sqlite
                    src/main/assets/PsalmTable.csv
                    src/main/assets/VL HTML/Psalm *.html (the sample psalms' verse pages)

All text is invented placeholder wording. Table layouts follow what the Java reads by column
position (model/DatabaseControl.java, model/BRFReading.java, model/DailyPrayerData.java, ...).

Date design (table dates are seconds since 2001-01-01 00:00 UTC, every row at 00:00 UTC, so the
+/- one day lookups around "now" pick the row of the current day first):
  * 2010-11-29           one reading, the first row (Reflections' fixed getFrom() start); it is
                         both a "Way in" entry and a series heading, so findPreviousWayIn /
                         findPreviousSeries always find an earlier row for every later reading.
  * 2015-01-01..01-09    nine psalm readings (Psalms edition: list range 2014-09-01..2015-09-01,
                         psalm search window 2014-08-13..2017-08-13).
  * 2015-11-30..12-03    four Advent readings (Advent 2015 window in the code).
  * 2017-03-01           one reading at table date 510019200, the only date the Lent edition
                         looks up without a Lent subscription.
  * 2018-02-14..02-21    eight Lent readings (Lent 2018 window 14 Feb to 13 Mar).
  * 2019-02-24           one reading (the 2019 window 572659200..577497600).
  * 2026-12-09..12-22    fourteen daily readings. "Today" is 2026-12-15; the trial created on
                         first start runs from today-7 to today+7 (12-08..12-22), so the run
                         fills the trial window and ends on the trial's last day. On any later
                         date getOnThisData() falls back to the latest reading on or before
                         the end of its window, i.e. 2026-12-22.
                         The 2026-12-15 reading carries the four audio chapters.
  * ZDAILYDATASET        one row per day 2026-12-01..2028-12-31 (Daily Prayer, Time to Pray and
                         Sunday Worship look up +/- 1 day / -1..+8 days with no fallback).
"""

import csv
import datetime as dt
import os
import re
import sqlite3

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.normpath(os.path.join(HERE, "..", "assets"))
DB_PATH = os.path.join(ASSETS, "BRFSample.sqlite")
PSALM_CSV = os.path.join(ASSETS, "PsalmTable.csv")

BASE = dt.datetime(2001, 1, 1)

PAGE_SIZE = int(os.environ.get("SAMPLE_DB_PAGE_SIZE", "1024"))

DAILY_FIRST = dt.date(2026, 12, 1)
DAILY_LAST = dt.date(2028, 12, 31)

# Core Data style entity numbers (Z_ENT); any stable small integers do.
ENT = {"ZADDITIONALMATERIAL": 1, "ZAUDIOCHAPTER": 2, "ZCONTENTS": 3, "ZCONTRIBUTORS": 4,
       "ZDAILYDATASET": 5, "ZHTMLDATA": 6, "ZONTHISDATA": 7}


def table_date(d):
    """Seconds since 2001-01-01 00:00 UTC for 00:00 UTC of date d."""
    return int((dt.datetime(d.year, d.month, d.day) - BASE).total_seconds())


def day(s):
    return dt.datetime.strptime(s, "%Y-%m-%d").date()


def long_date(d):
    return "%s %d %s %d" % (d.strftime("%A"), d.day, d.strftime("%B"), d.year)


SCHEMA = """
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE ZONTHISDATA (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZID_ INTEGER, ZDURATION_ INTEGER, ZDATE_ INTEGER,
    ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZOTHERDATEINFO_ VARCHAR,
    ZREF_ VARCHAR, ZTHEDATA_ VARCHAR, ZTITLE_ VARCHAR);
CREATE TABLE ZCONTENTS (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZID_ INTEGER, ZENDDATE_ INTEGER, ZSTARTDATE_ INTEGER,
    ZCONTRIBUTOR_ VARCHAR, ZTITLE_ VARCHAR);
CREATE TABLE ZCONTRIBUTORS (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZID_ INTEGER, ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);
CREATE TABLE ZADDITIONALMATERIAL (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZID_ INTEGER, ZREAD_ INTEGER, ZHTMLSTRING_ VARCHAR, ZTITLE_ VARCHAR);
CREATE TABLE ZAUDIOCHAPTER (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZID_ INTEGER, ZDURATION_ FLOAT, ZSTARTTIME_ FLOAT, ZNAME_ VARCHAR);
CREATE TABLE ZDAILYDATASET (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZEVENINGCONTEMPORARY INTEGER, ZEVENINGTRADITIONAL INTEGER,
    ZMORNINGCONTEMPORARY INTEGER, ZMORNINGTRADITIONAL INTEGER,
    ZNIGHTCONTEMPORARY INTEGER, ZNIGHTTRADITIONAL INTEGER,
    ZSETID INTEGER, ZDATE INTEGER, ZDATESTR VARCHAR);
CREATE TABLE ZHTMLDATA (
    Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
    ZIDNO INTEGER, ZHTML VARCHAR);
"""

# --------------------------------------------------------------------------------------------
# Contributors (invented names; none is contained in another, because getContributor() matches
# with LIKE '%name%').
CONTRIBUTORS = [
    # name, initial, sort order
    ("Alex Placeholder", "P", "Placeholder"),
    ("Bea Sampleton", "S", "Sampleton"),
    ("Cal Demo", "D", "Demo"),
    ("Dana Testwell", "T", "Testwell"),
    ("Eli Mockford", "M", "Mockford"),
    ("Fern Dummyson", "D", "Dummyson"),
]


def biog(name):
    return ("<p>%s is an invented contributor used only in this sample data. "
            "This short placeholder biography fills the contributor page.</p>" % name)


def contributor_link(name):
    return ('<div class="ContributorLink">Reflection by '
            '<a href="AIMER-Internal-Contributor?%s">%s</a></div>' % (name.replace(" ", "%20"), name))


def reflection_paras(title, ref, n):
    return ("<p>Placeholder reflection %d on &#8216;%s&#8217; (%s). It stands in for the "
            "day's reflection while the app is built and tested.</p><p>Read the passage "
            "slowly, notice one phrase that stays with you and carry it into the day.</p>"
            % (n, title, ref))


def collect(n):
    return ("<div class='CollectTitle'>Collect</div>\n"
            "<div class='CollectText'><p>Sample collect %d: a short placeholder prayer. "
            "Amen.</p></div>" % n)


def reading_html(d, season, title, ref, name, n, psalm_ref="Psalm 46", series_heading=False):
    """Reflection-style reading. BRFReading.getFormattedText (morning-prayer form) cuts on:
    line 1 = season heading (a SeasonalPrayers.csv key), line 2 = second heading, line 3 with
    class='date2', psalm-ref divs, <div class='ReflectionText'>, ContributorLink, Collect*."""
    first = ('<div class="heading1">%s</div>' % season) if series_heading else \
        ("<div class='heading'>%s</div>" % season)
    lines = [
        first,
        "<div class='heading2'>%s</div>" % title,
        "<div class='date2'>%s</div>" % long_date(d),
        '<p class="ftxt"><b>%s</b></p>' % title,
        '<div class="psalm-ref">%s</div>' % psalm_ref,
        '<div class="psalm-ref">%s</div>' % ref,
        '<div class="ref"><a href="biblereading:%s">%s</a></div>' % (ref, ref),
        "<div class='ReflectionText'>%s</div>" % reflection_paras(title, ref, n),
        contributor_link(name),
        collect(n),
    ]
    return "\n".join(lines)


# Sample psalms: (number, title, ZREF_, file stem under "VL HTML/", verses, verse-link, psalm-link)
PSALMS = [
    (1, "Psalm 1", "Psalm%201", "Psalm 1", range(1, 7), 2, "Psalm 8"),
    (8, "Psalm 8", "Psalm%208", "Psalm 8", range(1, 10), 3, "Psalm 23"),
    (23, "Psalm 23", "Psalm%2023", "Psalm 23", range(1, 7), 2, "Psalm 121"),
    (46, "Psalm 46", "Psalm%2046", "Psalm 46", range(1, 12), 5, "Psalm 100"),
    (100, "Psalm 100", "Psalm%20100", "Psalm 100", range(1, 6), 4, "Psalm 150"),
    (119, "Psalm 119, verses 1-8", "Psalm%20119.1-8", "Psalm 119.1-8", range(1, 9), 3, "Psalm 1"),
    (119, "Psalm 119, verses 9-16", "Psalm%20119.9-16", "Psalm 119.9-16", range(9, 17), 11, "Psalm 1"),
    (121, "Psalm 121", "Psalm%20121", "Psalm 121", range(1, 9), 1, "Psalm 23"),
    (150, "Psalm 150", "Psalm%20150", "Psalm 150", range(1, 7), 6, "Psalm 46"),
]


def psalm_html(num, title, name, verse_link, psalm_link, n):
    """Psalms-edition reading: the app inserts its stylesheet before </head> and appends the
    psalm text from "VL HTML/<ref>.html"; lists cut the <p class="ftxt"><b>..</b></p> heading.
    Body and html are left open so the appended psalm lands inside the body."""
    lines = [
        "<html><head><title>%s</title></head><body>" % title,
        "<div class='heading2'>%s</div>" % title,
        '<p class="ftxt"><b>%s: a sample psalm heading</b></p>' % title,
        "<div class='ReflectionText'><p>This is placeholder reflection text for %s. It stands "
        "in for the reflection on this psalm while the app is built and tested. Tap "
        "<a href=\"Psalm-Verse?Psalm %d. %d\">verse %d</a> to see that verse alone, or go on "
        "to <a href=\"Psalm-Link?%s\">%s</a>.</p><p>Sample psalm note %d ends here.</p></div>"
        % (title, num, verse_link, verse_link, psalm_link, psalm_link, n),
        contributor_link(name),
        collect(n),
    ]
    return "\n".join(lines)


# Psalm table: day of month -> Morning / Evening psalm spec. The specs cycle so that every day
# and time names at least one sample psalm, and use every form the parser knows: a range "a-b",
# a pair "a,b", a single number and a part of a psalm "119.a-b".
PSALM_SPECS = ["1-2", "8", "23,46", "100", "119.1-8", "119.9-16", "121", "150", "46"]


def psalm_page(heading, verses):
    """ "VL HTML/<name>.html": after the app strips the "<!DOCTYPE html><meta charset='utf-8'>"
    prefix the rest must parse as XML; the Psalm-Verse handler keeps each <p class='vlpsalm'>
    holding <span class="vlstanzanumber">N</span>. Lines end between tags because the app joins
    lines without a separator."""
    out = ["<!DOCTYPE html><meta charset='utf-8'><html><head><title>%s</title></head><body>" % heading,
           "<p class='vlbiblereference'>%s</p>" % heading]
    for v in verses:
        out.append("<p class='vlpsalm'><span class=\"vlstanzanumber\">%d</span>Sample line for "
                   "verse %d of this placeholder psalm.</p>" % (v, v))
    out.append("</body></html>")
    return "\n".join(out) + "\n"


def write_psalm_pages():
    folder = os.path.join(ASSETS, "VL HTML")
    os.makedirs(folder, exist_ok=True)
    pages = {}
    for num, title, ref, stem, verses, vlink, plink in PSALMS:
        pages[stem] = ("Psalm %d" % num, list(verses))
        whole = "Psalm %d" % num  # the Psalm-Verse handler always opens the whole psalm
        pages.setdefault(whole, (whole, []))
        pages[whole] = (whole, sorted(set(pages[whole][1]) | set(verses)))
    for stem, (heading, verses) in sorted(pages.items()):
        with open(os.path.join(folder, stem + ".html"), "w") as f:
            f.write(psalm_page(heading, verses))
    return sorted(pages)


def psalm_table_rows():
    rows = []
    k = 0
    for d in range(1, 32):
        for tod in ("Morning", "Evening"):
            rows.append((PSALM_SPECS[k % len(PSALM_SPECS)], d, tod))
            k += 1
    return rows


# --------------------------------------------------------------------------------------------
def build_readings():
    """Returns (readings, contents). readings: dicts in Z_PK order (chronological)."""
    readings = []
    contents = []

    def add(d, **kw):
        kw["date"] = d
        readings.append(kw)

    def add_content(first, last, name, title):
        contents.append(dict(start=first, end=last, contributor=name, title=title))

    # 1. 2010-11-29: first row; "Way in" and, through the heading1 opening, also a series start.
    d = day("2010-11-29")
    add(d, title="A first sample reading", ref="Isaiah 2.1-5", name="Fern Dummyson",
        info="Way in: the first sample week",
        html=reading_html(d, "Advent", "A first sample reading", "Isaiah 2.1-5", "Fern Dummyson", 1,
                          series_heading=True))
    add_content(d, d, "Fern Dummyson", "A first sample reading")

    # 2. Psalms, 2015-01-01.. one per day.
    d0 = day("2015-01-01")
    for i, (num, title, ref, stem, verses, vlink, plink) in enumerate(PSALMS):
        d = d0 + dt.timedelta(days=i)
        add(d, title=title, ref=ref, name="Cal Demo", info="Psalm reading",
            html=psalm_html(num, title, "Cal Demo", vlink, plink, i + 1))
    add_content(d0, d0 + dt.timedelta(days=len(PSALMS) - 1), "Cal Demo", "Sample psalms")

    # 3. Advent 2015 window (30 Nov .. 25 Dec 2015).
    advent = [("Monday of the first sample week", "Isaiah 11.1-10"),
              ("Tuesday of the first sample week", "Micah 5.2-5"),
              ("Wednesday of the first sample week", "Zephaniah 3.14-20"),
              ("Thursday of the first sample week", "Malachi 3.1-4")]
    d0 = day("2015-11-30")
    for i, (title, ref) in enumerate(advent):
        d = d0 + dt.timedelta(days=i)
        info = ["Way in: Advent sample", "Series-Advent sample"][i] if i < 2 else "Advent 2015 sample"
        add(d, title=title, ref=ref, name="Dana Testwell", info=info,
            html=reading_html(d, "Advent", title, ref, "Dana Testwell", 10 + i, psalm_ref="Psalm 24"))
    add_content(d0, d0 + dt.timedelta(days=len(advent) - 1), "Dana Testwell", "A sample Advent week")

    # 4. Lent 2017: the single reading at table date 510019200 (2017-03-01).
    d = day("2017-03-01")
    add(d, title="Ash Wednesday sample", ref="Joel 2.12-17", name="Eli Mockford", info="Lent 2017 sample",
        html=reading_html(d, "Lent", "Ash Wednesday sample", "Joel 2.12-17", "Eli Mockford", 20,
                          psalm_ref="Psalm 51"))
    add_content(d, d, "Eli Mockford", "A sample first day of Lent")

    # 5. Lent 2018 window (14 Feb .. 13 Mar 2018).
    lent = [("Beginning the sample fast", "Matthew 6.1-6"),
            ("Choosing the sample way", "Luke 9.22-25"),
            ("The sample fast that is chosen", "Isaiah 58.1-9"),
            ("A sample call to follow", "Luke 5.27-32"),
            ("Into the sample desert", "Mark 1.12-15"),
            ("Seeing the sample neighbour", "Matthew 25.31-46"),
            ("A sample city turns", "Jonah 3.1-10"),
            ("Asking in the sample way", "Matthew 7.7-12")]
    d0 = day("2018-02-14")
    for i, (title, ref) in enumerate(lent):
        d = d0 + dt.timedelta(days=i)
        info = ["Way in: Lent sample", "Series-Lent sample"][i] if i < 2 else "Lent 2018 sample"
        add(d, title=title, ref=ref, name="Eli Mockford", info=info,
            html=reading_html(d, "Lent", title, ref, "Eli Mockford", 30 + i, psalm_ref="Psalm 51"))
    add_content(d0, d0 + dt.timedelta(days=len(lent) - 1), "Eli Mockford", "Sample readings for Lent")

    # 6. The 2019 window (24 Feb .. 21 Apr 2019).
    spring = [("A sample plain word", "Luke 6.17-26")]
    d0 = day("2019-02-24")
    for i, (title, ref) in enumerate(spring):
        d = d0 + dt.timedelta(days=i)
        info = "Spring 2019 sample"
        add(d, title=title, ref=ref, name="Fern Dummyson", info=info,
            html=reading_html(d, "Ordinary Time", title, ref, "Fern Dummyson", 40 + i, psalm_ref="Psalm 1"))
    add_content(d0, d0 + dt.timedelta(days=len(spring) - 1), "Fern Dummyson", "A sample spring reading")

    # 7. Fourteen daily readings 2026-12-09 .. 2026-12-22 (the trial window around 2026-12-15).
    run = [("Waiting in hope", "Isaiah 40.1-5", "Psalm 85"),
           ("Comfort for the weary", "Isaiah 40.6-11", "Psalm 80"),
           ("A promise kept", "Luke 1.5-17", "Psalm 25"),
           ("Silence and speech", "Luke 1.18-25", "Psalm 27"),
           ("A sample greeting", "Luke 1.26-38", "Psalm 89"),
           ("Two women meet", "Luke 1.39-45", "Psalm 113"),
           ("A song of reversal", "Luke 1.46-56", "Psalm 146"),
           ("The desert in bloom", "Isaiah 35.1-10", "Psalm 72"),
           ("A dream at night", "Matthew 1.18-25", "Psalm 24"),
           ("Questions from prison", "Matthew 11.2-11", "Psalm 146"),
           ("A voice in the wilderness", "Mark 1.1-8", "Psalm 85"),
           ("Light in the darkness", "John 1.1-9", "Psalm 97"),
           ("Not the light himself", "John 1.19-28", "Psalm 98"),
           ("Wake from sleep", "Romans 13.11-14", "Psalm 122")]
    d0 = day("2026-12-09")
    for i, (title, ref, ps) in enumerate(run):
        d = d0 + dt.timedelta(days=i)
        name = "Alex Placeholder" if i < 7 else "Bea Sampleton"
        if i in (0, 7):
            info = "Way in: week %s" % ("one" if i == 0 else "two")
        elif i in (1, 8):
            info = "Series-week %s" % ("one" if i == 1 else "two")
        else:
            info = "Advent 2026 sample"
        add(d, title=title, ref=ref, name=name, info=info,
            html=reading_html(d, "Advent", title, ref, name, 50 + i, psalm_ref=ps))
    add_content(d0, d0 + dt.timedelta(days=6), "Alex Placeholder", "Watching and waiting")
    add_content(d0 + dt.timedelta(days=7), d0 + dt.timedelta(days=13), "Bea Sampleton", "Light in the dark")
    return readings, contents


AUDIO_DATE = day("2026-12-15")
AUDIO_CHAPTERS = [("Introduction", 0.0, 0.25), ("Reading", 0.25, 0.25),
                  ("Reflection", 0.5, 0.25), ("Collect", 0.75, 0.25)]


# --------------------------------------------------------------------------------------------
# Daily Prayer / Time to Pray / Sunday Worship pages (ZHTMLDATA, HTML in column index 4).
CANTICLE = {"Morning": "benedictus", "Evening": "magnificat", "Night": "nunc-dimittis"}
CANTICLE_NAME = {"Morning": "Benedictus", "Evening": "Magnificat", "Night": "Nunc dimittis"}


def dp_page(time, form, final=False):
    note = " (last sample day)" if final else ""
    return "\n".join([
        '<html><head><meta name="viewport" content="width=device-width;" />',
        '<link href="cofeCommon.css" rel="stylesheet" type="text/css" />',
        '<link href="CW2style.css" rel="stylesheet" type="text/css" /></head>',
        '<body><div class="cwdp"><!-- end inclusion of date and title -->',
        '<h2>%s Prayer</h2><p class="subtitle">%s form, sample order%s</p>' % (time, form, note),
        '<!-- begin inclusion of introductory material -->',
        '<h3>Preparation</h3><p>Placeholder opening words for this sample order.</p>',
        '<h3>Word of God</h3><p>Placeholder note: the reading for the day goes here.</p>',
        '<h3>Canticle</h3><p><a href="/canticles/ntcanticles/%s.html">%s</a></p>'
        % (CANTICLE[time], CANTICLE_NAME[time]),
        '<h3>Prayers</h3><p><a href="prayers.html">Sample prayers</a></p>',
        '<h3>Conclusion</h3><p>Placeholder closing words. Amen.</p>',
        '</div></body></html>'])


# ZIDNO of each page. The last daily row uses its own evening page (FINAL_EVENING_ID), which says
# "(last sample day)".
PAGE_IDS = {("Morning", "Contemporary"): 1, ("Morning", "Traditional"): 2,
            ("Evening", "Contemporary"): 3, ("Evening", "Traditional"): 4,
            ("Night", "Contemporary"): 5, ("Night", "Traditional"): 6}
FINAL_EVENING_ID = 10000


# --------------------------------------------------------------------------------------------
def check_psalm_logic(readings):
    """Python mirror of DatabaseControl.getReadingsForPsalm / getPsalmReadingsForDate /
    getDayTimeForReading, to be sure every day finds psalms and every psalm gets a label."""
    lo, hi = 429653693, 524348093
    window = [r for r in readings if lo <= r["zdate"] <= hi]
    for r in window:  # every title in the window needs a second token
        assert len(re.split(r"[, ]", r["title"])) >= 2, r["title"]

    def ids_for(spec):
        search = re.split(r"[^0-9]", spec)[0]
        out = []
        for r in sorted(window, key=lambda x: x["zdate"]):
            if re.split(r"[, ]", r["title"])[1] != search:
                continue
            if "." in spec:
                a = spec.split(".")[1].split("-")
                b = r["ref"].split(".")[1].split("-")
                s, e = int(b[0]), int(b[-1])
                if s <= int(a[0]) <= e or s <= int(a[-1]) <= e:
                    out.append(r["zid"])
            else:
                out.append(r["zid"])
        return out

    table = psalm_table_rows()

    def day_list(d, morning):
        ids = []
        for spec, dd, tod in table:
            if dd != d or tod != ("Morning" if morning else "Evening"):
                continue
            if "." in spec:
                ps = [spec]
            elif "-" in spec:
                a, b = spec.split("-")
                ps = [str(i) for i in range(int(a), int(b) + 1)]
            elif "," in spec:
                ps = spec.split(",")
            else:
                ps = [spec]
            for p in ps:
                ids += ids_for(p)
        return ids

    for d in range(1, 32):
        for m in (True, False):
            assert day_list(d, m), "no psalm reading for day %d %s" % (d, m)

    for r in readings:
        if not r["ref"].startswith("Psalm%20"):
            continue
        parts = re.split(r"[. ]", r["ref"].replace("%20", " "))
        match = int(re.split(r"[^0-9]", parts[1])[0])
        found = 0
        for spec, dd, _ in table:
            if "." in spec:
                hit = int(re.split(r"[^0-9]", spec)[0]) == match
            elif "-" in spec:
                a, b = spec.split("-")
                hit = int(a) <= match <= int(b)
            elif "," in spec:
                a, b = spec.split(",")
                hit = match in (int(a), int(b))
            else:
                hit = int(spec) == match
            if hit:
                found = dd
                break
        last = 26 if match == 119 else found
        ok = any(r["zid"] in day_list(x, True) + day_list(x, False) for x in range(found, last + 1))
        assert ok, "no day/time label for " + r["title"]


def plain_len(html):
    text = re.sub(r"<[^>]+>", "", html)
    text = re.sub(r"&#\d+;", "x", text)
    return len(text)


def main():
    readings, contents = build_readings()
    for i, r in enumerate(readings):
        r["pk"] = i + 1
        r["zid"] = 100 + i + 1
        r["zdate"] = table_date(r["date"])
        assert plain_len(r["html"]) > 180, r["title"]       # share message cuts 180 characters
        assert r["info"] is not None and r["html"] is not None
        # getDayTimeForReading (Psalms edition, any reading reached by paging) reads the number
        # after the first space or dot of ZREF_: no "1 John" style references.
        assert re.split(r"[. ]", r["ref"].replace("%20", " "))[1][:1].isdigit(), r["ref"]
        assert r["html"].find('<p class="ftxt"><b>') < r["html"].find("</b></p>")
        assert "<div class='ReflectionText'>" in r["html"]            # morning-prayer cut point
    for num, title, ref, stem, verses, vlink, plink in PSALMS:
        assert vlink in verses and any(r["title"] == plink for r in readings)
    assert any(r["zdate"] == 510019200 for r in readings)  # Lent edition's fixed date
    check_psalm_logic(readings)
    for c in contents:  # every content covers readings, and every reading date lies in a content
        assert c["start"] <= c["end"]
    for r in readings:
        assert any(c["start"] <= r["date"] <= c["end"] for c in contents), r["title"]
    names = {r["name"] for r in readings}
    assert names <= {c[0] for c in CONTRIBUTORS}

    if os.path.exists(DB_PATH):
        os.remove(DB_PATH)
    db = sqlite3.connect(DB_PATH)
    db.execute("PRAGMA page_size = %d" % PAGE_SIZE)  # small pages: little slack per table
    db.executescript(SCHEMA)
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")

    for r in readings:
        db.execute("INSERT INTO ZONTHISDATA VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                   (r["pk"], ENT["ZONTHISDATA"], 1, r["zid"], 5, r["zdate"], "sample",
                    r["name"], r["info"], r["ref"], r["html"], r["title"]))

    for i, c in enumerate(contents):
        db.execute("INSERT INTO ZCONTENTS VALUES (?,?,?,?,?,?,?,?)",
                   (i + 1, ENT["ZCONTENTS"], 1, 301 + i, table_date(c["end"]), table_date(c["start"]),
                    c["contributor"], c["title"]))

    for i, (name, initial, sort) in enumerate(CONTRIBUTORS):
        db.execute("INSERT INTO ZCONTRIBUTORS VALUES (?,?,?,?,?,?,?,?)",
                   (i + 1, ENT["ZCONTRIBUTORS"], 1, 201 + i, biog(name), name, initial, sort))

    # Additional material (Day by Day, Guidelines, New Daylight menus). A title with
    # "[dd-MM-yyyy]" is shown, without the bracket, only from that date on.
    db.execute("INSERT INTO ZADDITIONALMATERIAL VALUES (?,?,?,?,?,?,?)",
               (1, ENT["ZADDITIONALMATERIAL"], 1, 401, 0,
                "<div class='text0c'><h3>About this sample</h3><p>Placeholder page of additional "
                "material, opened from the top menu.</p></div>", "About this sample"))
    db.execute("INSERT INTO ZADDITIONALMATERIAL VALUES (?,?,?,?,?,?,?)",
               (2, ENT["ZADDITIONALMATERIAL"], 1, 402, 0,
                "<div class='text0c'><h3>Seasonal notes</h3><p>Placeholder seasonal notes, listed "
                "from 1 December 2026 onwards.</p></div>", "Seasonal notes [01-12-2026]"))

    audio_reading = next(r for r in readings if r["date"] == AUDIO_DATE)
    for i, (name, start, dur) in enumerate(AUDIO_CHAPTERS):
        db.execute("INSERT INTO ZAUDIOCHAPTER VALUES (?,?,?,?,?,?,?)",
                   (i + 1, ENT["ZAUDIOCHAPTER"], 1, audio_reading["zid"], dur, start, name))

    pk = 0
    for (time, form), idno in sorted(PAGE_IDS.items(), key=lambda kv: kv[1]):
        pk += 1
        db.execute("INSERT INTO ZHTMLDATA VALUES (?,?,?,?,?)",
                   (pk, ENT["ZHTMLDATA"], 1, idno, dp_page(time, form)))
    pk += 1
    db.execute("INSERT INTO ZHTMLDATA VALUES (?,?,?,?,?)",
               (pk, ENT["ZHTMLDATA"], 1, FINAL_EVENING_ID, dp_page("Evening", "Contemporary", final=True)))

    d = DAILY_FIRST
    pk = 0
    while d <= DAILY_LAST:
        pk += 1
        evening_c = FINAL_EVENING_ID if d == DAILY_LAST else PAGE_IDS[("Evening", "Contemporary")]
        db.execute("INSERT INTO ZDAILYDATASET VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                   (pk, ENT["ZDAILYDATASET"], 1,
                    evening_c, PAGE_IDS[("Evening", "Traditional")],
                    PAGE_IDS[("Morning", "Contemporary")], PAGE_IDS[("Morning", "Traditional")],
                    PAGE_IDS[("Night", "Contemporary")], PAGE_IDS[("Night", "Traditional")],
                    int(d.strftime("%Y%m%d")), table_date(d), d.strftime("%Y-%m-%d")))
        d += dt.timedelta(days=1)

    db.commit()
    db.execute("PRAGMA user_version = 1")  # the app opens it as version 1; never above 1
    db.commit()
    db.execute("VACUUM")
    db.close()

    with open(PSALM_CSV, "w", newline="") as f:
        w = csv.writer(f, quoting=csv.QUOTE_MINIMAL, lineterminator="\n")
        w.writerow(["Psalm", "Day", "Time"])
        for row in psalm_table_rows():
            w.writerow(row)

    stems = write_psalm_pages()
    print("wrote VL HTML/: " + ", ".join(stems))
    print("wrote %s (%d bytes), %d readings, %d daily sets"
          % (DB_PATH, os.path.getsize(DB_PATH), len(readings), pk))
    print("audio reading: ZID_ %d, file audio/%s.mp3" % (audio_reading["zid"], long_date(AUDIO_DATE)))


if __name__ == "__main__":
    main()
