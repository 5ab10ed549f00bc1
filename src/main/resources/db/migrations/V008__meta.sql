ALTER TABLE tag ADD COLUMN uid TEXT;
ALTER TABLE playlist ADD COLUMN uid TEXT;
ALTER TABLE saved_view ADD COLUMN uid TEXT;
ALTER TABLE preset ADD COLUMN uid TEXT;

UPDATE tag SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL;
UPDATE playlist SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL;
UPDATE saved_view SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL;
UPDATE preset SET uid = lower(hex(randomblob(16))) WHERE uid IS NULL;

CREATE UNIQUE INDEX idx_tag_uid ON tag(uid);
CREATE UNIQUE INDEX idx_playlist_uid ON playlist(uid);
CREATE UNIQUE INDEX idx_saved_view_uid ON saved_view(uid);
CREATE UNIQUE INDEX idx_preset_uid ON preset(uid);

CREATE TABLE meta_dirty (
    kind TEXT NOT NULL,
    key TEXT NOT NULL
);

CREATE TABLE meta_file (
    path TEXT PRIMARY KEY,
    size INTEGER NOT NULL,
    modified INTEGER NOT NULL
);
