CREATE TABLE show (json TEXT);
CREATE TABLE localizations (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE papers (serverId TEXT, name TEXT, body TEXT, bodyCRC32 TEXT, datePublished INTEGER, truncated INTEGER, fullPaper TEXT, fullPaperIsDownload INTEGER, embargoDate INTEGER, authors TEXT, number TEXT, paperType TEXT, category TEXT, subcategory TEXT);
CREATE TABLE speakers (serverId TEXT, name TEXT);
CREATE TABLE paperAuthors (paperId INTEGER, speakerId INTEGER);
CREATE TABLE sessions (serverId TEXT, title TEXT, type TEXT, description TEXT);
CREATE TABLE sessionPapers (sessionServerId TEXT, paperServerId TEXT);
CREATE TABLE schedules (serverId TEXT, sessionId INTEGER, parentServerId TEXT, exhibitorServerId TEXT, date INTEGER, duration INTEGER, unlisted INTEGER DEFAULT 0, locationDescription TEXT, rowColor INTEGER DEFAULT -1);
CREATE TABLE tracks (serverId TEXT, parentServerId TEXT, title TEXT, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER);
CREATE TABLE trackSessions (trackId INTEGER, sessionId INTEGER);
CREATE TABLE boothSchedules (boothId INTEGER, scheduleId INTEGER);
CREATE TABLE people (name TEXT, title TEXT, company TEXT, bio TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, email TEXT, phone TEXT, photoUrl TEXT);
CREATE TABLE peopleGroups (groupName TEXT, personId INTEGER);
CREATE TABLE personAttributes (personId INTEGER, name TEXT, value TEXT, visible INTEGER);
CREATE TABLE exhibitors (serverId TEXT, name TEXT);
CREATE TABLE products (serverId TEXT, name TEXT, description TEXT, image_url TEXT, exhibitorId INTEGER);
CREATE TABLE screens (name TEXT, json TEXT);
CREATE TABLE pressItems (serverId TEXT, name TEXT, url TEXT, date INTEGER);
CREATE TABLE treasureHunts (serverId TEXT, name TEXT, template TEXT, pointsRequired INTEGER);
CREATE TABLE treasureHuntGoals (treasureHuntId INTEGER, name TEXT, exhibitorId TEXT, link TEXT, description TEXT, points INTEGER, code TEXT);
INSERT INTO localizations (key, value) VALUES ('Localized Abstract HTML', '<!-- BEGIN: main --><html><head><link rel="stylesheet" href="style.css"/></head><body>
<h1>{NAME}</h1>
<!-- BEGIN: number --><p class="number">{NUMBER}</p><!-- END: number -->
<!-- BEGIN: category --><p class="category">{CATEGORY}<!-- BEGIN: subcategory --> / {SUBCATEGORY}<!-- END: subcategory --></p><!-- END: category -->
<p><a id="bookmark" class="{BOOKMARKED}" href="{URLSCHEME}://toggleBookmark?id={SERVERID}">%%Bookmark%%</a>
<!-- BEGIN: visited --> <a id="visited" class="{VISITED}" href="{URLSCHEME}://toggleVisit?id={SERVERID}">%%Visited%%</a><!-- END: visited --></p>
<!-- BEGIN: abstractBody --><div class="body">{BODY}</div><!-- END: abstractBody -->
<!-- BEGIN: authors --><h2>{AUTHORHEADING}</h2><ul><!-- BEGIN: author --><li><a href="{URLSCHEME}://speaker?speaker={SPEAKERID}">{AUTHORS}</a></li><!-- END: author --></ul><!-- END: authors -->
<!-- BEGIN: sessions --><p><a href="{URLSCHEME}://event?event={SESSIONID}">{SESSIONS}</a></p><!-- END: sessions -->
<!-- BEGIN: fullPaper --><p><a href="{PAPERURL}"><img src="{DOWNLOADICON}"/> %%Download Full Paper%%</a></p><!-- END: fullPaper -->
<!-- BEGIN: fullPaperLink --><p><a href="{PAPERURL}">%%Full Paper%%</a></p><!-- END: fullPaperLink -->
</body></html><!-- END: main -->');
INSERT INTO localizations (key, value) VALUES ('onlineProfileUsername', 'Email address'), ('onlineProfilePassword', 'Password'), ('MyProfile', 'My Profile');
