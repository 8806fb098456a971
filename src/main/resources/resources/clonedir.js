/* Directory cloner page: find objects, clone them with mappings and scripts, saved settings,
   schema comparison and LDIF uploads */
const CHECKS = ['pass1', 'pass2', 'trim', 'sort'];

function f() {
    return document.getElementById('clone').elements;
}

/* The clone form as the route takes it: strings, "on" for a ticked pass or option */
function settings() {
    const s = {};
    [...f()].filter(i => i.name).forEach(i => s[i.name] = i.type !== 'checkbox' ? i.value
        : CHECKS.includes(i.name) ? (i.checked ? 'on' : '') : String(i.checked));
    return s;
}

function applySettings(s) {
    [...f()].filter(i => i.name && s[i.name] !== undefined).forEach(i => {
        if (i.type === 'checkbox') i.checked = s[i.name] === 'on' || s[i.name] === 'true';
        else i.value = s[i.name];
    });
}

async function cloneDir(body) {
    return call('PUT', '/CloneDir', body);
}

async function find() {
    const answer = await cloneDir({ operation: 'getdns', connection: parseInt(f().srcdir.value, 10),
        scope: parseInt(document.getElementById('scope').value, 10),
        basedn: document.getElementById('basedn').value, filter: document.getElementById('filter').value });
    if (!answer.startsWith('{')) return alert(answer);
    const rows = JSON.parse(answer).data.flatMap(Object.entries);
    const t = table(rows.map(([dn, count]) => ['', dn, count]), ['select', 'DN', 'subordinates']);
    rows.forEach(([dn], i) => {
        const box = t.rows[i + 1].cells[0].appendChild(el('input'));
        box.type = 'checkbox';
        box.value = dn;
    });
    document.getElementById('found').replaceChildren(t);
}

async function run(operation) {
    const body = settings();
    body.operation = operation;
    alert(await cloneDir(body));
    setTimeout(() => { showLog(); showMessages(); }, 2000);
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/CloneDir');
}

async function showMappings() {
    const names = Object.values(JSON.parse(await cloneDir({ operation: 'getAllJsonMapping' })));
    fillSelect(document.getElementById('mappings'), Object.fromEntries(names.map(n => [n, n])));
}

async function showSettings() {
    const rows = JSON.parse(await call('GET', '/CloneDirSettings'));
    const t = table(rows.map(r => [r[1], r[2], r[3]]), ['id', 'name', 'changed']);
    rows.forEach((r, i) => {
        const cell = t.rows[i + 1].insertCell();
        cell.appendChild(el('button', 'Load')).onclick = async () => {
            const s = JSON.parse(await call('OPTIONS', '/CloneDirSettings/' + r[1]));
            applySettings(s);
            document.getElementById('savename').value = s.savename || '';
        };
        cell.appendChild(el('button', 'Update')).onclick = async () => {
            const s = settings();
            s.savename = r[2];
            await call('PUT', '/CloneDirSettings/' + r[1], s);
            showSettings();
        };
        cell.appendChild(el('button', 'Delete')).onclick = async () => { await call('DELETE', '/CloneDirSettings/' + r[1]); showSettings(); };
    });
    document.getElementById('settings').replaceChildren(t);
}

/* Schema elements only in the source, and those that differ, each with a box to pick it */
async function compare() {
    const s = JSON.parse(await call('POST', '/getDirSchemas', { srcdir: f().srcdir.value, destdir: f().destdir.value }));
    const box = document.getElementById('schemas');
    box.replaceChildren();
    if (s.src.Error || s.dest.Error) return box.append(s.src.Error || s.dest.Error);
    ['attributes', 'classes'].forEach(kind => {
        const rows = [];
        Object.keys(s.src[kind]).forEach(name => {
            const dest = s.dest[kind][name];
            if (dest === undefined) return rows.push([kind, name, 'only in the source', null]);
            const a = JSON.parse(s.src[kind][name]);
            const b = JSON.parse(dest);
            const diff = {};
            Object.keys(a).filter(k => JSON.stringify(a[k]) !== JSON.stringify(b[k]))
                .forEach(k => diff[k] = { old: JSON.stringify(b[k]), new: JSON.stringify(a[k]) });
            if (Object.keys(diff).length) rows.push([kind, name, Object.keys(diff).join(', '), diff]);
        });
        const t = table(rows.map(r => ['', r[1], r[2]]), ['select', kind, 'difference']);
        rows.forEach((r, i) => {
            const b = t.rows[i + 1].cells[0].appendChild(el('input'));
            b.type = 'checkbox';
            b.row = r;
        });
        box.append(el('h3', kind + ': ' + Object.keys(s.src[kind]).length + ' in the source, ' + Object.keys(s.dest[kind]).length
            + ' in the destination'), t);
    });
}

async function toLDIF() {
    const body = { srcdir: f().srcdir.value, fileName: document.getElementById('schemaFile').value,
        attributes: [], classes: [], diff_attributes: {}, diff_classes: {} };
    document.querySelectorAll('#schemas input:checked').forEach(b => {
        const [kind, name, , diff] = b.row;
        if (diff) body['diff_' + kind][name] = diff;
        else body[kind].push(name);
    });
    alert(await call('POST', '/toLDIF', body));
    showMessages();
}

function showLdifs() {
    return showUploaded('/LDIFUpload', 'ldifs', 'uploaded LDIF');
}

ready.then(async () => {
    const conns = JSON.parse(await call('GET', '/getList/11'));
    document.querySelectorAll('select.conn').forEach(s => fillSelect(s, conns));
    document.getElementById('find').onclick = find;
    document.getElementById('addDns').onclick = () => {
        const dns = [...document.querySelectorAll('#found input:checked')].map(b => b.value);
        f().dns.value = (f().dns.value ? f().dns.value + '\n' : '') + dns.join('\n');
    };
    document.getElementById('dry').onclick = () => run('clonedry');
    document.getElementById('run').onclick = () => run('clone');
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/CloneDir'); showLog(); };
    document.getElementById('loadMapping').onclick = async () =>
        f().jsonMapping.value = await cloneDir({ operation: 'getJsonMapping', fileName: document.getElementById('mappings').value });
    document.getElementById('saveMapping').onclick = async () => {
        await cloneDir({ operation: 'saveJsonMapping', fileName: document.getElementById('mappingName').value, jsonMapping: f().jsonMapping.value });
        showMappings();
    };
    document.getElementById('deleteMapping').onclick = async () => {
        alert(await cloneDir({ operation: 'deleteJsonMapping', fileName: document.getElementById('mappings').value }));
        showMappings();
    };
    document.getElementById('saveSettings').onclick = async () => {
        const s = settings();
        s.savename = document.getElementById('savename').value;
        await call('POST', '/CloneDirSettings', s);
        showSettings();
    };
    document.getElementById('compare').onclick = compare;
    document.getElementById('toLDIF').onclick = toLDIF;
    document.getElementById('upload').onclick = async () => {
        await uploadFiles('/LDIFUpload', document.getElementById('ldif'));
        showLdifs();
    };
    document.getElementById('clearLdif').onclick = async () => { await call('DELETE', '/LDIFUpload'); showLdifs(); };
    showMappings();
    showSettings();
    showLdifs();
    showLog();
});
