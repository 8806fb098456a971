/* User administration of the settings page */

function userForm() {
    return document.getElementById('user').elements;
}

async function showUsers() {
    const users = JSON.parse(await call('GET', '/admin/adminPanel'));
    const t = table(users, ['id', 'userName', 'role', 'description']);
    users.forEach((u, i) => {
        const cell = t.rows[i + 1].insertCell();
        cell.appendChild(el('button', 'Edit')).onclick = () => {
            const f = userForm();
            ['id', 'userName', 'role', 'description'].forEach(k => f[k].value = u[k]);
            f.password.value = '';
        };
        cell.appendChild(el('button', 'Delete')).onclick = async () => {
            if (confirm('Delete ' + u.userName + '?')) userStatus(await call('DELETE', '/admin/adminPanel', { id: u.id }));
        };
    });
    document.getElementById('users').replaceChildren(t);
}

function userStatus(answer) {
    const a = JSON.parse(answer);
    document.getElementById('userStatus').textContent = a.OK || a.Error;
    showUsers();
}

async function sendUser(method) {
    const f = userForm();
    userStatus(await call(method, '/admin/adminPanel', {
        userName: f.userName.value, password: f.password.value, role: f.role.value, description: f.description.value }));
}

ready.then(() => {
    document.getElementById('addUser').onclick = () => sendUser('PUT');
    document.getElementById('updateUser').onclick = () => sendUser('POST');
    showUsers();
});
