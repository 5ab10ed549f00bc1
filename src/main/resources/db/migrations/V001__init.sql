CREATE TABLE image (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    hash TEXT NOT NULL UNIQUE,
    ext TEXT NOT NULL,
    original_name TEXT,
    width INTEGER NOT NULL DEFAULT 0,
    height INTEGER NOT NULL DEFAULT 0,
    byte_size INTEGER NOT NULL DEFAULT 0,
    imported_at INTEGER NOT NULL,
    source_path TEXT,
    favorite INTEGER NOT NULL DEFAULT 0,
    last_seen_at INTEGER,
    seen_count INTEGER NOT NULL DEFAULT 0,
    deleted_at INTEGER
);

CREATE TABLE tag (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    parent_id INTEGER REFERENCES tag(id) ON DELETE SET NULL,
    created_at INTEGER NOT NULL
);

CREATE TABLE image_tag (
    image_id INTEGER NOT NULL REFERENCES image(id) ON DELETE CASCADE,
    tag_id INTEGER NOT NULL REFERENCES tag(id) ON DELETE CASCADE,
    PRIMARY KEY (image_id, tag_id)
);

CREATE TABLE playlist (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    created_at INTEGER NOT NULL
);

CREATE TABLE playlist_item (
    playlist_id INTEGER NOT NULL REFERENCES playlist(id) ON DELETE CASCADE,
    image_id INTEGER NOT NULL REFERENCES image(id) ON DELETE CASCADE,
    position INTEGER NOT NULL,
    PRIMARY KEY (playlist_id, image_id)
);

CREATE TABLE preset (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    last_used_at INTEGER,
    use_count INTEGER NOT NULL DEFAULT 0,
    pinned INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE segment (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    preset_id INTEGER NOT NULL REFERENCES preset(id) ON DELETE CASCADE,
    position INTEGER NOT NULL,
    source_kind TEXT NOT NULL,
    filter_json TEXT,
    playlist_id INTEGER REFERENCES playlist(id) ON DELETE CASCADE,
    item_count INTEGER,
    order_mode TEXT NOT NULL,
    seconds_per_image INTEGER NOT NULL,
    tick_behavior TEXT NOT NULL,
    break_seconds INTEGER NOT NULL DEFAULT 0,
    memory_show_seconds INTEGER,
    memory_hide_seconds INTEGER
);

CREATE TABLE practice_session (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    preset_id INTEGER,
    started_at INTEGER NOT NULL,
    ended_at INTEGER,
    images_shown INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE view_event (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    image_id INTEGER NOT NULL REFERENCES image(id) ON DELETE CASCADE,
    session_id INTEGER REFERENCES practice_session(id),
    seen_at INTEGER NOT NULL,
    shown_ms INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE setting (
    key TEXT PRIMARY KEY,
    value TEXT
);

CREATE INDEX idx_tag_parent ON tag(parent_id);
CREATE INDEX idx_image_tag_tag ON image_tag(tag_id);
CREATE INDEX idx_playlist_item_image ON playlist_item(image_id);
CREATE INDEX idx_segment_preset ON segment(preset_id, position);
CREATE INDEX idx_view_event_image ON view_event(image_id, seen_at);
CREATE INDEX idx_view_event_session ON view_event(session_id);
CREATE INDEX idx_view_event_seen ON view_event(seen_at);
